/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.util;

import org.corebounce.io.XFile;

/** A position in a file: a region of length 0. */
public class PositionXFile extends RegionXFile {
	public PositionXFile(XFile file, int lineZeroBased, int start) {
		super(file, lineZeroBased, start, 0);
	}
}
