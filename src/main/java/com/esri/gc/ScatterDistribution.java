package com.esri.gc;

/**
 * How scatter distributes its points.
 */
public enum ScatterDistribution {
	/**
	 * The constant names are the distributions CGA accepts in scatter.
	 */
	uniform, gaussian
}
