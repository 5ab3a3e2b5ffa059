/*
 * Represents a conditional expression as parallel arrays of boolean conditions and cases;
 * evaluation returns the case of the first condition that is true. While its children are parsed
 * the node sits on the environment's conditional stack, and each case is typed against the case
 * before it.
 */
package com.esri.lang.cga.ast;

import com.esri.gc.Scale;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.tree.Tree;

public class FunctionConditional extends AbstractConditional implements ITypedNode {
  public ITypedNode[] cases;
  /**
   * Defaults to Scale.ABS until setConstraint replaces it.
   */
  private Enum<?> constraint = Scale.ABS;
  
  public FunctionConditional(CGAFunctionEnvironment env, Tree treeN) throws CGAException {
    super(env, treeN);
    handle(CGACommon.Event.CTOR_BEGIN);
    try {
      env.pushConditional(this);
      // Child 0 of the tree holds the condition expressions and child 1 the case expressions,
      // matched by index.
      Tree[] conditionsA = TreeUtilities.getChildren(treeN.getChild(0));
      this.conditions = new ITypedNode[conditionsA.length]; 
      for (int i = 0; i < conditionsA.length; i++) {
        this.conditions[i] = env.expressionWithType(Type.BOOL, conditionsA[i], null);
      }
      Tree[] casesA = TreeUtilities.getChildren(treeN.getChild(1));
      this.cases = new ITypedNode[casesA.length];
      Type lastType = null;
      for (int i = 0; i < casesA.length; i++) {
        // each case after the first is expected to have the type of the previous one
        this.cases[i] = env.expressionWithType(lastType == null ? Type.UNKNOWN : lastType, casesA[i], null);
        lastType = this.cases[i].getSignature().getReturnType();
      }
      // Reported only on success, whereas the pop in finally always runs.
      handle(CGACommon.Event.CTOR_END);
    } finally {
      env.popConditional();
    }
  }
  
  
  @Override
  public Signature getSignature() {
    // The whole conditional takes the type of its first case, so at least one case is required.
    return cases[0].getSignature();
  }
  
  @Override
  public boolean evalBool() throws CGAException.IllegalType, CGAException.CannotEvaluate {
    for (int i = 0; i < conditions.length; i++) {
      if (conditions[i].evalBool()) {
        // With conditions [false, Else] the second case is evaluated; if no condition is true,
        // CannotEvaluate is thrown below.
        return cases[i].evalBool();
      }
    }
    throw new CGAException.CannotEvaluate(env, getTreeNode());
  }
  
  @Override
  public double evalFloat() throws CGAException.IllegalType, CGAException.CannotEvaluate {
    for (int i = 0; i < conditions.length; i++) {
      if (conditions[i].evalBool()) {
        return cases[i].evalFloat();
      }
    }
    throw new CGAException.CannotEvaluate(env, getTreeNode());
  }

  @Override
  public String evalStr() throws CGAException.IllegalType, CGAException.CannotEvaluate {
    for (int i = 0; i < conditions.length; i++) {
      if (conditions[i].evalBool()) {
        return cases[i].evalStr();
      }
    }
    throw new CGAException.CannotEvaluate(env, getTreeNode());
  }
  
  @Override
  public String getFullTextBody(int branchIndex) {
    return this.cases[branchIndex].getFullText();
  }

  @Override
  public CGANode[] getCases() {
    CGANode[] nodes = new CGANode[cases.length];
    for (int i = 0; i < nodes.length; i++) {
      nodes[i] = (CGANode)cases[i];
    }
    return nodes;
  }

  @Override
  public void setConstraint(Enum<?> constraint) {
    this.constraint = constraint;
  }

  @Override
  public Enum<?> getConstraint() {
    return constraint;
  }
  
}
