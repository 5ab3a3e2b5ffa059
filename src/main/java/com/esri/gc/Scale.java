package com.esri.gc;

/**
 * How a size or position is measured: absolute (written without prefix), relative to the scope
 * ('), floating (~) or as a share of the space left over (\).
 * <p>
 * In {@link Builtins} a Scale parameter is always followed by a double; the pair is one CGA float
 * parameter whose prefix selects the constant.
 */
public enum Scale {
	ABS, REL, FLT, RATIO;

	/**
	 * The scale written with the given prefix: "" gives ABS, "'" REL, "~" FLT and "\" RATIO. Any
	 * other text gives null.
	 */
	public static Scale toConstraint(String prefix) {
		// Matches the whole text exactly, so a prefix with surrounding spaces gives null.
		if ("".equals(prefix))
			return ABS;
		if ("'".equals(prefix))
			return REL;
		if ("~".equals(prefix))
			return FLT;
		// The Java literal "\\" is the one-character backslash prefix.
		if ("\\".equals(prefix))
			return RATIO;
		// An unknown prefix gives null rather than an exception; callers must check for it.
		return null;
	}
}
