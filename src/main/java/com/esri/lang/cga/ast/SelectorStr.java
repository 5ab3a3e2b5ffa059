package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;

import java.util.Set;

import org.antlr.runtime.tree.Tree;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.TextUtilities;

/**
 * A string literal restricted to a set of legal selector values.
 */
public class SelectorStr extends StrLiteral {
  private final Set<String> constraints;
  private final ITypedNode.Type editType;

  /**
   * Constructs a new SelectorStr instance
   * 
   * @param env
   *            the environment stack
   * @param node
   *            the ANTLR tree node
   * @param constraints
   *            the allowed selector set
   * @param editType
   *            the edit type, may be <code>null</code>
   * @throws com.esri.lang.cga.CGAException.IllegalParameter
   *            if the value is not one of the allowed selectors
   */
  public SelectorStr(CGAFunctionEnvironment env, Tree node, Set<String> constraints, ITypedNode.Type editType) throws CGAException.IllegalParameter {
    super(env, node);
    handle(CGACommon.Event.CTOR_BEGIN);

    this.constraints = constraints;
    this.editType = editType;

    // The literal is checked when it is built, so a SelectorStr that exists always holds one of
    // its allowed values.
    if (!constraints.contains(evalStr())) {
      // The error message lists every allowed value, joined by commas.
      throw new CGAException.IllegalParameter(env, "Illegal Selector: '" + evalStr() + "', legal values:"
          + TextUtilities.toString("", ",", "", constraints, 0), node);
    }

    handle(CGACommon.Event.CTOR_END);
  }

  /**
   * Constructs a new SelectorStr instance without an edit type.
   * <p>
   * @param env
   * @param node
   * @param constraints
   * @throws com.esri.lang.cga.CGAException.IllegalParameter
   */
  public SelectorStr(CGAFunctionEnvironment env, Tree node, Set<String> constraints) throws CGAException.IllegalParameter {
    this(env, node, constraints, null);
  }

  /**
   * Constructs a new SelectorStr instance
   * 
   * @param env
   *            the environment stack
   * @param node
   *            the ANTLR tree node
   * @param constraints_cs
   *            the allowed selector array (converted to a sorted set)
   * @throws com.esri.lang.cga.CGAException.IllegalParameter
   */
  public SelectorStr(CGAFunctionEnvironment env, Tree node, String[] constraints_cs) throws CGAException.IllegalParameter {
    // A sorted set gives the error text a stable order of allowed values.
    this(env, node, ArrayUtilities.toSortedSet(constraints_cs));
  }

  public SelectorStr(CGAFunctionEnvironment env, Tree node, String[] constraints_cs, ITypedNode.Type editType) throws CGAException.IllegalParameter {
    this(env, node, ArrayUtilities.toSortedSet(constraints_cs), editType);
  }

  /**
   * Creates a selector from the environment and tree node of the given literal
   * 
   * @param me
   * @param constraints
   * @throws com.esri.lang.cga.CGAException.IllegalParameter
   */
  public SelectorStr(StrLiteral me, Set<String> constraints) throws CGAException.IllegalParameter {
    this(me.getCGAEnvironment(), me.getTreeNode(), constraints);
  }

  public Set<String> getConstraints() {
    return this.constraints;
  }

  public ITypedNode.Type getEditType() {
    return this.editType;
  }
}
