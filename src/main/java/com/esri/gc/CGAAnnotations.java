package com.esri.gc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * All CGA annotations of a compiled rule file or of one of its methods.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CGAAnnotations {
	/**
	 * Container so several CGAAnnotation values fit on one element.
	 */
	CGAAnnotation[] value();
}
