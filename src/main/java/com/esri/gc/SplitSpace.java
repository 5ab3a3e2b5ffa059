package com.esri.gc;

/**
 * The space a split measures its sizes in: the scope (unitSpace) or a texture coordinate set
 * (uvSpace).
 */
public enum SplitSpace {
	/**
	 * The constant names are the spaces CGA accepts in split.
	 */
	unitSpace, uvSpace
}
