/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.rcp;

public final class IDUtilities {
	private IDUtilities() {
	}

	/** The plug-in id for a class: its package name. */
	public static String id(Class<?> cls) {
		return cls.getPackage().getName();
	}
}
