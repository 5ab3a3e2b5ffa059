package com.esri.gc;

/**
 * Where the points of a gaussian scatter gather.
 */
public enum ScatterMean {
	/**
	 * The constant names are the positions CGA accepts as the mean.
	 */
	center, front, back, left, right, top, bottom
}
