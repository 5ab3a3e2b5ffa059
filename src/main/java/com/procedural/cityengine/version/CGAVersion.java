package com.procedural.cityengine.version;

/**
 * The CGA language versions the compiler accepts.
 */
public final class CGAVersion {
	/**
	 * Row 0 lists the supported CGA versions, oldest first; its entry 1 is the current version
	 * (CGAEnvironment.DEFAULT_VERSION), which the C++ interface generator splits into major and
	 * minor.
	 */
	public static final String[][] CGA_VERSIONS = { { "2009.0", "2009.1" } };

	/**
	 * Private; the class only holds the version table.
	 */
	private CGAVersion() {
	}
}
