/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.util;

public final class NumberUtilities {
	public static final Double D0 = Double.valueOf(0.0);

	private NumberUtilities() {
	}

	public static Double valueOf(double d) {
		return Double.valueOf(d);
	}
}
