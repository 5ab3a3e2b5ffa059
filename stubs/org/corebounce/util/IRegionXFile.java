/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.util;

import org.corebounce.io.XFile;

public interface IRegionXFile extends IRegion {
	XFile getFile();

	int getLineZeroBased();
}
