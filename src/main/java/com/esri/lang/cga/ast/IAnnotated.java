/*
 * Extends lookup of an annotation by name with the node's source region, its environment and the
 * annotations attached directly to it.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAFunctionEnvironment;

import java.util.Collection;

import org.corebounce.util.IRegionXFile;

public interface IAnnotated extends ISimpleAnnotated {
  public IRegionXFile getRegion();

  /**
   *  very often we only need the CGAFunctionEnvironment
   */
  public CGAFunctionEnvironment getCGAEnvironment();

  public Collection<Annotation> getDirectAnnotations();
}
