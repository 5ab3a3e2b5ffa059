package com.esri.gc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The CGA name of a builtin parameter. On a Scale-prefixed value it goes on the double.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ParamName {
	/**
	 * Reflection gives no reliable parameter names, hence the explicit name.
	 */
	String value();
}
