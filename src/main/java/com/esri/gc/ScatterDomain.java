package com.esri.gc;

/**
 * Where scatter places its points.
 */
public enum ScatterDomain {
	/**
	 * The constant names are the domains CGA accepts in scatter.
	 */
	surface, volume, scope
}
