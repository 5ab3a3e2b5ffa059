/*
 * Builds a conditional node from a parse tree whose first child holds the conditions and whose
 * second child holds the cases. Each condition is typed as BOOL, and each case is resolved as a
 * rule or shape operation through the environment. The node is pushed as the environment's current
 * conditional for the whole build and popped in a finally block, so the push is undone even when a
 * condition or case fails to resolve.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ICGAEnvironment;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.tree.Tree;

/**
 * Conditional whose cases are rules or shape operations.
 */
public class RuleConditional extends AbstractConditional {
  public CGANode[] cases;

  /** @return the cases */
  @Override
  public CGANode[] getCases() {
    return this.cases;
  }

  public RuleConditional(ICGAEnvironment env, Tree treeNode) throws CGAException {
    super((CGAFunctionEnvironment) env, treeNode);

    try {
      handle(CGACommon.Event.CTOR_BEGIN);
      env.pushConditional(this);

      Tree[] condTrees = TreeUtilities.getChildren(treeNode.getChild(0));
      this.conditions = new ITypedNode[condTrees.length];
      for (int i = 0; i < condTrees.length; i++) {
        this.conditions[i] = env.expressionWithType(ITypedNode.Type.BOOL, condTrees[i], null);
      }

      Tree[] caseTrees = TreeUtilities.getChildren(treeNode.getChild(1));
      this.cases = new CGANode[caseTrees.length];
      for (int i = 0; i < caseTrees.length; i++) {
        this.cases[i] = env.ruleOrShapeOp(caseTrees[i]);
      }

      handle(CGACommon.Event.CTOR_END);
    } finally {
      env.popConditional();
    }
  }

  @Override
  public String getFullTextBody(int caseNum) {
    // caseNum indexes cases directly, so it must lie between zero and cases.length minus one.
    return this.cases[caseNum].getFullText();
  }
}
