/*
 * An invocation node exposing its style, argument nodes and invoked rule instance.
 */
package com.esri.lang.cga.ast;

public interface IInvocation extends ICGANode {

  @Override
  public Style getStyle();

  public ITypedNode[] getParams();

  public RuleInstance getOp();

}
