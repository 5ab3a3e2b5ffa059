/*
 * Builds a scatter node by picking the style's scatter operation from the child count. Four
 * children select the sfsh signature and six select sfssfh; any other count throws. Parameters are
 * then read from the children in order: a selector or sel() string, a float, and another selector
 * or string. The six-child form adds a further selector and float, and the last child always
 * becomes the operation sequence.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ICGAEnvironment;

import org.antlr.runtime.tree.Tree;

/**
 * Abstract syntax tree node representing the <code>scatter</code> operation,
 * backed by the style's {@link OperationInstance} with signature
 * <code>sfsh</code> or <code>sfssfh</code>.
 */
public final class Scatter extends CGANode implements IInvocation {
  public final static String OP_NAME = "scatter";

  public final OperationInstance op;
  public final ITypedNode[] params;
  public final OperationSequence opseq;

  /**
   * Constructs a new Scatter Operation
   * <p>
   * @param env  the environment stack
   * @param node the {@link CGANode} tree node
   * @throws CGAException
   */
  public Scatter(ICGAEnvironment env, Tree node) throws CGAException {
    super((CGAFunctionEnvironment) env, node);
    handle(CGACommon.Event.CTOR_BEGIN);

    Style operations = env.getCurrentDefinition().definition.getStyle();

    switch (node.getChildCount()) {
      case 4:
        this.op = (OperationInstance) operations.getRuleOrShapeOp(Signature.forString(OP_NAME + ";sfsh"), node);
        this.params = new ITypedNode[3];
        break;
      case 6:
        this.op = (OperationInstance) operations.getRuleOrShapeOp(Signature.forString(OP_NAME + ";sfssfh"), node);
        this.params = new ITypedNode[5];
        break;
      default:
        throw new CGAException.ParameterCountMismatch(env, 4, node.getChildCount(), node);
    }

    // pos advances through the children and params together. After the first three parameters it
    // is 3, which is the fourth selector in the six-child form or the operation sequence in the
    // four-child form.
    int pos = 0;
    this.params[pos] = Sel.selOrString((CGAFunctionEnvironment) env, node, this.op, pos);
    pos++;
    this.params[pos] = env.expressionWithType(ITypedNode.Type.FLOAT, node.getChild(pos++), null);
    this.params[pos] = Sel.selOrString((CGAFunctionEnvironment) env, node, this.op, pos);
    pos++;

    handle(CGACommon.Event.CTOR_BEFORE_CHILDREN);

    if (this.params.length > 3) {
      // The legal values for this selector come from the chosen operation's parameter constraint
      // at position 3.
      this.params[pos] = new SelectorStr((CGAFunctionEnvironment) env, node.getChild(pos), this.op.getSignature().getParamConstraints().get(pos));
      pos++;
      this.params[pos] = env.expressionWithType(ITypedNode.Type.FLOAT, node.getChild(pos), null);
      pos++;

      handle_c(CGACommon.Event.CTOR_END_IF);
    }

    this.opseq = new OperationSequence(env, node.getChild(pos++));

    handle(CGACommon.Event.CTOR_END);
  }

  @Override
  public ITypedNode[] getParams() {
    return this.params;
  }

  @Override
  public OperationInstance getOp() {
    return op;
  }

  public int getNumScatters() {
    // Counts the operations inside the sequence child, not the parameters.
    return this.opseq.operations.length;
  }
}
