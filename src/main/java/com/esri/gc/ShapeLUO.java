package com.esri.gc;

/**
 * The selectors of the shapeL, shapeU and shapeO cases: the cut out shape and what is left.
 */
public enum ShapeLUO {
	/**
	 * The constant names are the case selectors CGA accepts.
	 */
	shape, remainder
}
