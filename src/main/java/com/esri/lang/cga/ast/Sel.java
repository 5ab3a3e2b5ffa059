package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ICGAEnvironment;
import com.procedural.lang.cga.parser.TreeUtilities;

import java.util.EnumSet;

import org.antlr.runtime.tree.Tree;

/**
 * Abstract syntax tree representation of a <code>sel(expression)</code> call.
 * Its return type is restricted to STR or HANDLE.
 */
public class Sel extends Call {
  public final static String SEL = "sel";

  /**
   * Constructs a <code>sel</code> invocation
   * <p>
   * @param env      environment
   * @param dataType the data type of the call
   * @param node     the node
   * @throws CGAException
   */
  public Sel(CGAFunctionEnvironment env, ITypedNode.Type dataType, Tree node) throws CGAException {
    // The call is named by the stripped node text, which isSel requires to be "sel".
    super(env, dataType, TreeUtilities.stripText(node), node);
    handle(CGACommon.Event.CTOR_BEGIN);

    // The one argument is always typed as STR, whichever of STR or HANDLE the call itself returns.
    this.params = new ITypedNode[]{env.expressionWithType(ITypedNode.Type.STR, node.getChild(0), null)};

    handle(CGACommon.Event.CTOR_END);
  }

  @Override
  protected void checkReturnType(ITypedNode.Type type) throws CGAException.RetryWithTypes, CGAException.IllegalType {
    // Only STR or HANDLE may be asked for; any other return type is rejected with the two allowed
    // types listed.
    if (type != ITypedNode.Type.STR && type != ITypedNode.Type.HANDLE) {
      throw new CGAException.IllegalType(this.env, EnumSet.of(ITypedNode.Type.STR, ITypedNode.Type.HANDLE), type, this.treeNode);
    }
  }

  @Override
  public boolean evalBool() throws CGAException.IllegalType, CGAException.CannotEvaluate {
    // A selection is a string; bool and float evaluation always fail.
    throw new CGAException.CannotEvaluate(this.env, getTreeNode());
  }

  @Override
  public double evalFloat() throws CGAException.IllegalType, CGAException.CannotEvaluate {
    throw new CGAException.CannotEvaluate(this.env, getTreeNode());
  }

  @Override
  public String evalStr() throws CGAException.IllegalType, CGAException.CannotEvaluate {
    // String evaluation passes straight to the argument, so sel("x") evaluates to whatever the
    // argument gives.
    return this.params[0].evalStr();
  }

  /**
   * Test invocation node for being a sel() call
   * <p>
   * @param node the invocation node
   * @return <code>true</code> if the node text is "sel", <code>false</code>
   *         otherwise.
   */
  public static boolean isSel(Tree node) {
    return SEL.equals(TreeUtilities.stripText(node));
  }

  /**
   * Returns the given invocation parameter as a {@link Sel} expression if it
   * is a sel() call, or else creates a {@link SelectorStr} from the constant
   * identified by argPos.
   * <p>
   * @param env
   * @param node
   * @param op
   * @param argPos
   * @return
   * @throws com.esri.lang.cga.CGAException
   */
  public static ITypedNode selOrString(ICGAEnvironment env, Tree node, DefinitionInstance<?> op, int argPos) throws CGAException {
    return selOrString((CGAFunctionEnvironment) env, node, op, argPos);
  }

  /**
   * Returns the given invocation parameter as a {@link Sel} expression if it
   * is a sel() call, or else creates a {@link SelectorStr} from the constant
   * identified by argPos.
   * <p>
   * @param env
   * @param node
   * @param op
   * @param argPos
   * @return
   * @throws com.esri.lang.cga.CGAException
   */
  public static ITypedNode selOrString(CGAFunctionEnvironment env, Tree node, DefinitionInstance<?> op, int argPos) throws CGAException {
    // A sel() argument stays a dynamic STR expression and is not checked here; any other argument
    // must be a constant within the op's constraint set at argPos.
    if (Sel.isSel(node.getChild(argPos))) {
      return env.expressionWithType(ITypedNode.Type.STR, node.getChild(argPos), null);
    }
    else {
      return new SelectorStr(env, node.getChild(argPos), op.getSignature().getParamConstraints().get(argPos));
    }
  }
}
