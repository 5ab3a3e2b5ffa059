package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ICGAEnvironment;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import java.util.Set;
import java.util.TreeSet;

import org.antlr.runtime.tree.Tree;
import org.corebounce.collections.CollectionUtilities;

/**
 * Abstract syntax tree representation of setting a shape attribute.
 * <p>
 * The first parameter is a {@link SelectorStr} whose legal values are the
 * attribute name, the backend's set selectors for the value type and the
 * declared attributes of that type; the second parameter is the value.
 */
public class SetShapeAttr extends Invocation {
  public ITypedNode selector;

  /**
   * @param env
   * @param invocationName
   * @param node
   *            the invocation tree node
   * @throws CGAException
   */
  public SetShapeAttr(ICGAEnvironment env, String invocationName, Tree node) throws CGAException {
    super(env, node);
    handle(CGACommon.Event.CTOR_BEGIN);

    this.params = new ITypedNode[node.getChildCount()];

    Set<String> candidates = new TreeSet<>();
    try {
      // A sel() argument is typed as STR; any other argument is left UNKNOWN so that it resolves
      // to the attribute's own type.
      this.selector = env.expressionWithType(Sel.isSel(node.getChild(0)) ? ITypedNode.Type.STR : ITypedNode.Type.UNKNOWN, node.getChild(0), null);

      // The selector has to resolve to a call; anything else is reported as an unknown attribute.
      if (!(this.selector instanceof Call)) {
        throw new CGAException.IllegalParameter(env, "Unknown shape attribute '" + TreeUtilities.stripText(node.getChild(0)) + "'", node.getChild(0));
      }
      // If the referent has a definition it must be an attribute, and the written name becomes
      // legal as well as the resolved one.
      if (((Call) this.selector).getFirstReferent().definition != null) {
        if (!((Call) this.selector).isAttribute()) {
          throw new CGAException.NoSuchAttribute(env, this.selector.getSignature(), node.getChild(0));
        }
        candidates.add(TreeUtilities.stripText(node.getChild(0)));
      }
      candidates.add(this.selector.getSignature().getName());
    } finally {
      handle(CGACommon.Event.CTOR_BEFORE_CHILDREN);
    }

    this.params[1] = env.expression(ITypedNode.Type.UNKNOWN, node.getChild(1), null);

    // The value must have the attribute's type, except for sel() selectors and HANDLE-typed
    // attributes.
    if (!(this.selector instanceof Sel) && this.params[1].getSignature().getReturnType() != this.selector.getSignature().getReturnType() && this.selector.getSignature().getReturnType() != ITypedNode.Type.HANDLE) {
      throw new CGAException.TypeMismatch(env, this.selector.getSignature().getReturnType(), this.params[1].getSignature().getReturnType(), node.getChild(1));
    }

    Signature sig = Signature.rule("set", ITypedNode.Type.STR, this.params[1].getSignature().getReturnType());

    // add the backend's set selectors matching the value type
    switch (this.params[1].getSignature().getReturnType()) {
      case STR:
        CollectionUtilities.addAll(candidates, CGAEnvironment.getSelectors(env.getBackendInfo(), CGAEnvironment.Selector.SET_S));
        break;
      case FLOAT:
        CollectionUtilities.addAll(candidates, CGAEnvironment.getSelectors(env.getBackendInfo(), CGAEnvironment.Selector.SET_F));
        break;
      case BOOL:
        CollectionUtilities.addAll(candidates, CGAEnvironment.getSelectors(env.getBackendInfo(), CGAEnvironment.Selector.SET_B));
        break;
      default:
        break;
    }
    // add declared attributes of the value type, unprefixed if in the current scope
    for (Definition definition : env.getCurrentScopeStyle().getDeclaredAttributes()) {
      for (DefinitionInstance<?> instance : definition.getInstances()) {
        if (instance.getSignature().getReturnType() == this.params[1].getSignature().getReturnType()) {
          if (env.getCurrentScopePrefix().equals(instance.getPrefix())) {
            candidates.add(definition.getName().substring(definition.getPrefix().length()));
          }
          else {
            candidates.add(definition.getName());
          }
        }
      }
    }

    String _selector = this.selector.getSignature().getName();
    // If resolution changed the name, a synthetic node with the resolved name is validated in
    // place of the written one.
    if (_selector.equals(TreeUtilities.stripText(node.getChild(0))))
      this.params[0] = new SelectorStr((CGAFunctionEnvironment) env, node.getChild(0), candidates);
    else // use the resolved name instead of the written one
      this.params[0] = new SelectorStr((CGAFunctionEnvironment) env, new TreeUtilities.Synthetic(node.getChild(0), _selector, CGAParser.ID), candidates);

    addInvocation(env, node, sig, getParams());

    handle(CGACommon.Event.CTOR_END);
  }

  @Override
  protected SelectorStr narrowSelectorStr(SelectorStr me, int argPos, int conditionalPartNum) throws CGAException.IllegalParameter {
    return me; 
  }
}
