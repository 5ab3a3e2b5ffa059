package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.ICGAEnvironment;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.tree.Tree;

/**
 * Abstract syntax tree representation of the <code>setback</code> operation.
 */
public final class Setback extends CombineSplit {
  public CGAEnvironment.Selector selector;

  /**
   * Constructs a new Setback Operation
   * <p>
   * @param env    the environment stack
   * @param node   the {@link CGANode} tree node
   * @throws CGAException
   */
  public Setback(ICGAEnvironment env, Tree node) throws CGAException {
    super(env, node);
    handle(CGACommon.Event.CTOR_BEGIN);

    this.selector = CGAEnvironment.Selector.SETBACK;

    // number of parameters plus one, depending on where ")" appears
    int i = 2;
    if (!(TreeUtilities.stripText(node.getChild(1))).equals(")")) {
      i++;
      if (TreeUtilities.stripText(node.getChild(2)).equals(")")) {
        selector = CGAEnvironment.Selector.SETBACK2;
      }
    }

    this.params = new ITypedNode[i - 1];

    // The selector stays pushed while the definition and parameters resolve, and finally pops it
    // even on error.
    env.pushSelector(this.selector);
    try {
      this.op = env.getTypedDefintion(selector);

      if (this.op == null) {
        // A backend without a definition for this selector cannot do setback.
        throw new CGAException.IllegalSetback(env, node);
      } else { // params
        for (int idx = 0; idx < this.params.length; idx++) {
          // Each float parameter is checked against the constraint of the same position in the
          // definition's signature.
          this.params[idx] = env.expressionWithType(ITypedNode.Type.FLOAT, node.getChild(idx), op.getSignature().getParamConstraints().get(idx));
        }
      }

      handle(CGACommon.Event.CTOR_BEFORE_CHILDREN);

      this.splitNode = new CombineSplitNode(env, node);

      handle(CGACommon.Event.CTOR_END);
    } finally {
      env.popSelector();
    }
  }

  @Override
  public int getNumSplits() {
    return this.splitNode.children.length;
  }
}
