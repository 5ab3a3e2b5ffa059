package com.esri.lang.cga.ast;

import com.esri.gc.Scale;
import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAException;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.antlr.runtime.tree.Tree;
import org.corebounce.util.ArrayUtilities;

/**
 * An invocation whose float parameters may be preceded by a scaling selector.
 * Each parameter gets a {@link SelectorStr} child holding its selector
 * (empty if none was given).
 */
public final class ScaledInvocation extends Invocation {
  /**
   * Each array lists the selector prefixes a parameter may take; every one contains the empty
   * string, so a parameter written without a selector is always legal.
   */
  public final static String[] ALL = {"\\", "~", "'", ""};
  public final static String[] RELATIVE = {"'", ""};
  public final static String[] FLOATING_AND_RELATIVE = {"~", "'", ""};
  public final static String[] FLOATING = {"~", ""};
  public final static String[] NONE = {""};
  public final static Set<String> ALL_SET = ArrayUtilities.toSortedSet(ALL);

  /**
   * Constructs a new Scaled Invocation
   * <p>
   * @param env                    the environment stack
   * @param methodName             the method name
   * @param node                   the tree invocation node
   * @param parameterSelectorLists the edit selector lists to apply to the
   *                               parameters by position
   * @throws CGAException
   */
  public ScaledInvocation(CGAEnvironment env, String methodName, Tree node, String... parameterSelectorLists) throws CGAException {
    super(env, node);
    handle(CGACommon.Event.CTOR_BEGIN);

    try {
      List<ITypedNode> paramList = new ArrayList<>();
      List<Tree> nodeList = new ArrayList<>(); // selector node per parameter, null if none

      // count the parameters, not counting selector nodes
      int numActualParameters = 0;
      for (int i = 0; i < node.getChildCount(); i++) {
        Tree child = node.getChild(i);
        switch (child.getType()) {
          case CGAParser.REL:
          case CGAParser.FLT:
          case CGAParser.RATIO:
            break;
          default:
            numActualParameters++;
            break;
        }
      }
      Constraints valueConstraints = env.getValueConstraints(methodName, numActualParameters);

      // create typed parameters
      Tree rscNode = null;
      for (int i = 0; i < node.getChildCount(); i++) {
        Tree child = node.getChild(i);
        switch (child.getType()) {
          case CGAParser.REL:
          case CGAParser.FLT:
            // A selector token is wrapped in a synthetic node that takes the following child, its
            // operand, so the expression is parsed through the wrapper; the selector list is
            // chosen by the index of the parameter that comes next.
            rscNode = new TreeUtilities.Synthetic(child, parameterSelectorLists[paramList.size()], CGAParser.ID);
            rscNode.addChild(node.getChild(i + 1));
            break;
          case CGAParser.RATIO:
            break;
          default:
            // The selector token is the child just before this parameter; null marks a parameter
            // written without one.
            nodeList.add(rscNode == null ? null : node.getChild(i - 1)); // collected for a SelectorStr parameter
            // The constraint index is paramList.size() before the add, which is the position of
            // this parameter, not the index among the children.
            paramList.add(env.expressionWithType(ITypedNode.Type.FLOAT, /* reroute to the synthetic node if present */(rscNode == null ? child : rscNode), valueConstraints.get(paramList.size())));
            rscNode = null;
            break;
        }
      }
      // instantiate children of Invocation
      this.params = paramList.toArray(new ITypedNode[paramList.size()]);
      ITypedNode[] nodeChildren = new ITypedNode[params.length];
      for (int i = 0; i < nodeChildren.length; i++) {
        SelectorStr nchild = null;
        // Only parameters parsed through a synthetic wrapper had a selector, so only they get a
        // SelectorStr checked against the real constraints and a scaling constraint.
        if (params[i].getTreeNode() instanceof TreeUtilities.Synthetic /* created for a selector above */) {
          nchild = new SelectorStr(env, nodeList.get(i), valueConstraints.get(i));
          params[i].setConstraint(Scale.toConstraint(nchild.value)); // set the scaling factor
          handle(CGACommon.Event.CTOR_END_IF, i, nchild);
        }
        else {
          // Parameters without a selector get an empty SelectorStr restricted to NONE, so every
          // parameter has a child of the same kind.
          nchild = new SelectorStr(env, new TreeUtilities.Synthetic(params[i].getTreeNode(), "", CGAParser.ID), NONE);
          handle(CGACommon.Event.CTOR_END_ELSE, i, nchild);
        }
        nodeChildren[i] = nchild;
      }
      Signature sig = CGACommon.getSignature(methodName, ITypedNode.Type.SHAPE, params);
      addInvocation(env, node, sig, nodeChildren);
      handle(CGACommon.Event.CTOR_END);
    } catch (CGAException e) {
      // A failed construction unregisters this invocation before the exception is passed on.
      env.removeInvocation(this);
      throw e;
    }
  }
}
