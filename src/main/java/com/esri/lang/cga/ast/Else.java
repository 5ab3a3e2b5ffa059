/*
 * Represents an else branch as a boolean literal fixed to true.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAFunctionEnvironment;

import org.antlr.runtime.tree.Tree;

public class Else extends BoolLiteral {
  public Else(CGAFunctionEnvironment env, Tree treeN) {
    super(env, treeN, true);
  }
}
