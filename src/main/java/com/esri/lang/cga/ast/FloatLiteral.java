/*
 * Holds a float constant that evalFloat returns, either given as a double with a synthetic NUMBER
 * node carrying its text, or parsed from a parser node's text.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAFunctionEnvironment;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.tree.Tree;

public final class FloatLiteral extends Literal {
  public double value;

  public FloatLiteral(CGAFunctionEnvironment env, Tree treeNode, double value) {
    super(env, Type.FLOAT, new TreeUtilities.Synthetic(treeNode, Double.toString(value), CGAParser.NUMBER));
    // Events are reported only when an environment is given.
    if (env != null) {
      handle(CGACommon.Event.CTOR_BEGIN);
    }
    this.value = value;
    if (env != null) {
      handle(CGACommon.Event.CTOR_END);
    }
  }
  
  public FloatLiteral(CGAFunctionEnvironment env, Tree treeN) {
    super(env, Type.FLOAT, treeN);
    handle(CGACommon.Event.CTOR1_BEGIN);
    this.value = Double.parseDouble(treeN.getText());
    handle(CGACommon.Event.CTOR1_END);
  }
  
  @Override
  public String toString() {
    // Returns the node text, so a literal built from 2 prints as "2.0".
    return treeNode.getText();
  }

  @Override
  public double evalFloat() {
    return value;
  }

}
