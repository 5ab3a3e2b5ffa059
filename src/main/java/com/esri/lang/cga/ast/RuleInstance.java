package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFileReference;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ICGAEnvironment;

import org.antlr.runtime.tree.Tree;

/**
 * A rule instance; its body is a rule or shape operation and it returns a shape.
 */
public class RuleInstance extends DefinitionInstance<CGANode> {
  public static Class<RuleInstance> CLS_RuleInstance = RuleInstance.class;

  /**
   * Non-public constructor
   * <p>
   * @param dereferencedInvocation the file reference
   * @param env_                   the environment stack
   * @param definition             the definition belonging to this instance
   * @param signature              the invocation signature
   * @throws CGAException
   */
  protected RuleInstance(CGAFileReference dereferencedInvocation, ICGAEnvironment env_, Definition definition, Signature signature) throws CGAException {
    super(dereferencedInvocation, (CGAFunctionEnvironment) env_, definition, signature);
  }

  /**
   * Public constructor, use this to pass a rule as an argument.
   * <p>
   * @param env_ the environment stack
   * @param sig  the rule signature
   * @throws com.esri.lang.cga.CGAException.IllegalType
   * @throws com.esri.lang.cga.CGAException.TypeMismatch
   */
  public RuleInstance(ICGAEnvironment env_, Signature sig) throws CGAException.IllegalType, CGAException.TypeMismatch {
    super((CGAFunctionEnvironment) env_, sig);
  }

  /**
   * The body is parsed first and the return type is then forced to SHAPE, so a rule instance
   * always reports SHAPE whatever its body is.
   */
  @Override
  protected void updateBodyAndSignature(CGAFunctionEnvironment env_, Tree treeNode) throws CGAException {
    try {
      handle_c(CGACommon.Event.UPDATE_BEGIN);

      body = ((ICGAEnvironment) env_).ruleOrShapeOp(treeNode);

      handle(CGACommon.Event.UPDATE_AFTER_BODY);

      updateSignature(getSignature().withReturnType(ITypedNode.Type.SHAPE));
    } finally {
      // UPDATE_END fires from finally, so listeners see it even when parsing the body fails.
      handle(CGACommon.Event.UPDATE_END);
    }
  }

  @Override
  public CGANode getBody() {
    return this.body;
  }

  /**
   * A rule yields a shape, not a value, so every scalar evaluation throws CannotEvaluate.
   */
  @Override
  public boolean evalBool() throws CGAException.IllegalType, CGAException.CannotEvaluate {
    throw new CGAException.CannotEvaluate(env, getTreeNode());
  }

  @Override
  public double evalFloat() throws CGAException.IllegalType, CGAException.CannotEvaluate {
    throw new CGAException.CannotEvaluate(env, getTreeNode());
  }

  @Override
  public String evalStr() throws CGAException.IllegalType, CGAException.CannotEvaluate {
    throw new CGAException.CannotEvaluate(env, getTreeNode());
  }
}
