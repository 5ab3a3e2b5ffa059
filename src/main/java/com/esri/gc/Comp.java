package com.esri.gc;

/**
 * The comp operation: its component types (f, e, v) and the selectors that name components in its
 * cases. idx stands for a case labelled with a component index instead of a selector.
 */
public enum Comp {
	/**
	 * The constant names are the selectors CGA accepts for comp.
	 */
	f, e, v, front, back, left, right, top, bottom, side, all, idx
}
