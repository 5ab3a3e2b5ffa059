/*
 * Kinds of items numbered per generated class by ByteCodeContext.inc.
 */
package com.esri.lang.cga.backend;

public enum Counter {
	SPLIT, RULE, FUNCTION
}
