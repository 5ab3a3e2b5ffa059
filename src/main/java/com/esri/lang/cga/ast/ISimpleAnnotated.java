/*
 * Minimal named element that can look up an annotation by name.
 */
package com.esri.lang.cga.ast;

public interface ISimpleAnnotated {
  public Annotation getAnnotation(String string);
  
  public String getName();
}
