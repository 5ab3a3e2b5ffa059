/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.zip7;

public final class ArchiveDatabase {
	private ArchiveDatabase() {
	}

	/** How entries are stored; UNCOMPRESSED is the 7z COPY method. */
	public enum Compress {
		UNCOMPRESSED
	}
}
