/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.util;

public final class RegionUtilities {
	private RegionUtilities() {
	}

	public static int end(IRegion r) {
		return r.getStart() + r.getLength();
	}

	/** Whether pos lies in [start, end). */
	public static boolean contains(IRegion r, int pos) {
		return pos >= r.getStart() && pos < end(r);
	}
}
