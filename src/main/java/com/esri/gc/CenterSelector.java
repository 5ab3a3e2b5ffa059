package com.esri.gc;

/**
 * The axes along which center moves the shape.
 */
public enum CenterSelector {
	/**
	 * The constant names are the selectors center accepts.
	 */
	x, y, z, xy, xz, yz, xyz
}
