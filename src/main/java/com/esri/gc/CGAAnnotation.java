package com.esri.gc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A CGA annotation as compiled rule files carry it: its name and its arguments as index-aligned
 * arrays. types holds 'b', 'f' or 's' per argument, names the argument names ("#NULL#" for an
 * unnamed one), and the value arrays the argument values by type.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CGAAnnotation {
	String name();

	/**
	 * types[i] tells which of bvals, dvals or svals holds argument i.
	 */
	char[] types();

	String[] names();

	boolean[] bvals();

	double[] dvals();

	String[] svals();
}
