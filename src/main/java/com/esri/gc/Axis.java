package com.esri.gc;

/**
 * The axis a split cuts along: x, y and z of the scope, u and v of a texture coordinate space.
 */
public enum Axis {
	/**
	 * The constant names are the selectors CGA accepts; renaming one changes the language.
	 */
	x, y, z, u, v
}
