package com.esri.gc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The category path under which a builtin is listed, outermost first. The constants are the paths
 * of the operators and conversions the compiler registers itself.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Path {
	/**
	 * Fields of an annotation type are implicitly static final. P_PRINT and P_MATH hold the same
	 * text as the literals in Builtins.
	 */
	String[] P_CONV = { "Conversion" };
	String[] P_LOGIC = { "Logic" };
	String[] P_MATH = { "Math" };
	String[] P_MISC = { "Miscellaneous" };
	String[] P_PRINT = { "Print" };
	String[] P_STRING = { "String" };

	String[] value();
}
