package com.esri.gc;

/**
 * The selectors of the setback cases; uv$front is written uv.front in CGA.
 */
public enum Setback {
	/**
	 * '$' stands for '.', as in builtin names, so the constant must stay uv$front.
	 */
	front, back, left, right, remainder, uv$front
}
