/*
 * Builds the node for a split operation and picks its form from the tree. If child 1 is ")" it is
 * SPLIT with one parameter; if only child 2 is ")" it is SPLIT2 with two; otherwise it is
 * SPLIT_SURF with three. treeIndex ends as 2, 3 or 4, and the params array gets treeIndex - 1
 * slots. With the selector pushed, the typed definition is fetched, the parameters are parsed and
 * a RootSplitNode is built from treeIndex. The selector is popped in finally, even when a step
 * throws.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.ICGAEnvironment;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.tree.Tree;

public final class Split extends AbstractSplit
{
  public RootSplitNode splitNode;
  public CGAEnvironment.Selector selector;

  public Split(ICGAEnvironment env, Tree rootNode) throws CGAException
  {
    super(env, rootNode);
    handle(CGACommon.Event.CTOR_BEGIN);
    selector = CGAEnvironment.Selector.SPLIT;
    int treeIndex = 2;
    String tmpStr = TreeUtilities.stripText(rootNode.getChild(1));
    if (!tmpStr.equals(")"))
    {
      treeIndex++;
      tmpStr = TreeUtilities.stripText(rootNode.getChild(2));
      if (tmpStr.equals(")"))
      {
        selector = CGAEnvironment.Selector.SPLIT2;
      }
      else
      {
        treeIndex++;
        selector = CGAEnvironment.Selector.SPLIT_SURF;
      }
    }
    params = new ITypedNode[treeIndex - 1];
    env.pushSelector(selector);
    try
    {
      op = env.getTypedDefintion(selector);
      if (op == null)
      {
        throw new CGAException.IllegalSplit(env, rootNode);
      }
      params[0] = Sel.selOrString(env, rootNode, op, 0);
      if (selector == CGAEnvironment.Selector.SPLIT2 || selector == CGAEnvironment.Selector.SPLIT_SURF)
      {
        params[1] = Sel.selOrString(env, rootNode, op, 1);
      }
      if (selector == CGAEnvironment.Selector.SPLIT_SURF)
      {
        // The third SPLIT_SURF parameter is a float read from child 2, with no constraint.
        params[2] = env.expressionWithType(ITypedNode.Type.FLOAT, rootNode.getChild(2), null);
      }
      handle(CGACommon.Event.CTOR_BEFORE_CHILDREN);
      splitNode = new RootSplitNode(this, env, treeIndex, rootNode);
      handle(CGACommon.Event.CTOR_END);
    }
    finally
    {
      env.popSelector();
    }
  }

  public RootSplitNode getSplitNode()
  {
    return splitNode;
  }

  @Override
  public int getNumSplits()
  {
    return splitNode.children.length;
  }
}
