/*
 * Builds the node for an L, U or O shape operation. It pushes the selector on the environment and
 * looks up that selector's typed definition, throwing IllegalShapeLUO if none exists. It then
 * reads two, three or four float parameters from the first tree children and builds a
 * CombineSplitNode from the same tree node. The finally block pops the selector even when a step
 * throws, so pushes and pops on the environment stay paired. getNumSplits counts the split node's
 * children.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.ICGAEnvironment;

import org.antlr.runtime.tree.Tree;

// Shape(L|U|O)
public final class ShapeLUO extends CombineSplit
{
  public CGAEnvironment.Selector selector;

  public ShapeLUO(ICGAEnvironment environment, Tree treeNode, CGAEnvironment.Selector selector) throws CGAException
  {
    super(environment, treeNode);
    handle(CGACommon.Event.CTOR_BEGIN);
    this.selector = selector;
    environment.pushSelector(selector);
    try
    {
      op = environment.getTypedDefintion(selector);
      if (op == null)
      {
        throw new CGAException.IllegalShapeLUO(environment, treeNode);
      }
      switch (selector)
      {
      case SHAPEL:
        params = getParams(2);
        break;
      case SHAPEU:
        params = getParams(3);
        break;
      case SHAPEO:
        params = getParams(4);
        break;
      default:
        break;
      }
      this.splitNode = new CombineSplitNode(environment, treeNode);
      handle(CGACommon.Event.CTOR_END);
    }
    finally
    {
      environment.popSelector();
    }
  }

  private ITypedNode[] getParams(int length) throws CGAException
  {
    ITypedNode[] result = new ITypedNode[length];
    for (int k = 0; k < length; k++)
    {
      // Child k becomes parameter k, typed FLOAT and checked against constraint k of op's
      // signature, so op must already be set when this runs.
      result[k] = env.expressionWithType(ITypedNode.Type.FLOAT, treeNode.getChild(k), op.getSignature().getParamConstraints().get(k));
      handle(CGACommon.Event.GET_PARAMS, k, result[k]);
    }
    return result;
  }

  public CGAEnvironment.Selector getSelector()
  {
    return selector;
  }

  @Override
  public int getNumSplits()
  {
    return splitNode.children.length;
  }
}
