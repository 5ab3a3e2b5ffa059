/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.util;

import java.util.Objects;

public final class RefUtilities {
	private RefUtilities() {
	}

	/** Null-safe equals. */
	public static boolean refEquals(Object a, Object b) {
		return Objects.equals(a, b);
	}
}
