package com.esri.gc;

/**
 * The runtime's handle of a split tree. Compiled rules build one per split site through the
 * Builtins split helpers and pass it to the split operations; the compiler only names the type.
 */
public final class SplitNode {
	/**
	 * Private, so no Java code outside this class can create a SplitNode.
	 */
	private SplitNode() {
	}
}
