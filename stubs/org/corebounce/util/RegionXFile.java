/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.util;

import org.corebounce.io.XFile;

public class RegionXFile implements IRegionXFile {
	private final XFile file;
	private final int lineZeroBased;
	private final int start;
	private final int length;

	public RegionXFile(XFile file, int lineZeroBased, int start, int length) {
		this.file = file;
		this.lineZeroBased = lineZeroBased;
		this.start = start;
		this.length = length;
	}

	@Override
	public XFile getFile() {
		return file;
	}

	@Override
	public int getLineZeroBased() {
		return lineZeroBased;
	}

	@Override
	public int getStart() {
		return start;
	}

	@Override
	public int getLength() {
		return length;
	}
}
