/*
 * Instantiates a function, attribute or constant definition whose body is a typed expression.
 * Building the body marks the qualifier keyword inside the definition's annotation node with a
 * SelectorStr. It then parses the body against the current return type and rewrites the signature
 * to the body's actual return type. Calls in the body can be collected by a walk through calls and
 * conditionals; direct evaluation always throws.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFileReference;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import java.util.Collection;
import java.util.LinkedList;

import org.antlr.runtime.tree.Tree;

public final class FunctionInstance extends DefinitionInstance<ITypedNode> {
  public static Class<FunctionInstance> CLS_FunctionInstance = FunctionInstance.class;
  private static final String[] QUALIFIERS = new String[]{"attr", "const", "func"};

  protected FunctionInstance(CGAFileReference referringCGAFile, CGAFunctionEnvironment env, Definition definition, Signature signature) throws CGAException {
    super(referringCGAFile, env, definition, signature);
    // Builtin instances register themselves with the backend unless their signature is already
    // among its builtins.
    if (isBuiltin()) {
      if (!env.getBackendInfo().getBuiltins().contains(signature)) {
        env.getBackendInfo().addBuiltinFunction(null, this);
      }
    }
  }
  
  public FunctionInstance(CGAFunctionEnvironment env, Signature sig) throws CGAException.IllegalType, CGAException.TypeMismatch {
    super(env, sig);
  }
  
  public FunctionInstance(Signature sig) throws CGAException.IllegalType, CGAException.TypeMismatch {
    super(null, sig);
  }

  @Override
  protected void updateBodyAndSignature(CGAFunctionEnvironment env, Tree bodyN) throws CGAException {
    try {
      handle(CGACommon.Event.UPDATE_BEGIN);
      String qualifier = this.isAttribute() ? QUALIFIERS[0] : this.isConst() ? QUALIFIERS[1] : QUALIFIERS[2]; 
      Tree annotationsN = definition.getTreeNode().getChild(0);
      // One before the qualifier's offset in the annotation node's text, so 5 for a qualifier at
      // 6; if it is absent, indexOf gives -1, hence -2, which is clamped to 0 below.
      final int index = annotationsN.getText().indexOf(qualifier) - 1;
      SelectorStr selector = new SelectorStr(env, new TreeUtilities.Synthetic(annotationsN, index < 0 ? 0 : index, qualifier, CGAParser.ID), QUALIFIERS); 
      // if we are a function we don't swallow the attr annotations
      if (definition.defType == Definition.DefType.FUNCTION) {
        // by setting to length=0 we make sure that the node of selector is only 
        // available for checking, but does not swallow anything!
        selector.getRegion().setLength(0);
      } 
      handle_c(CGACommon.Event.UPDATE_BEFORE_BODY, 0, selector);
      this.body = env.expression(getSignature().getReturnType(), bodyN, null); // TODO if sel() we need to patch region
      handle(CGACommon.Event.UPDATE_AFTER_BODY);
      // Adopts the body's actual return type and reapplies the signature path;
      // DefinitionInstance.update then checks this type against the requested one.
      updateSignature(getSignature().withReturnType(body.getSignature().getReturnType()));
    } finally {
      handle(CGACommon.Event.UPDATE_END);
    }
  }

  @Override
  public String toString() {
    return this.getSignature().getName();
  }

  @Override
  public boolean evalBool() throws CGAException.IllegalType, CGAException.CannotEvaluate {
    // A function instance has no constant value, so each eval method throws.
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
  
  public Collection<Call> getAllCalls() {
    return getAllCallsRecr(body, new LinkedList<Call>());
  }
  
  /**
   * Pre-order walk: a call is added before its arguments are searched; a conditional contributes
   * calls from all its conditions, then all its cases; any other node kind ends the walk there.
   */
  private Collection<Call> getAllCallsRecr(ITypedNode node, LinkedList<Call> result) {
    if (node instanceof Call) {
      result.add((Call) node);
      for (ITypedNode param : ((Call)node).getParams()) {
        getAllCallsRecr(param, result);
      }
      return result;
    }
    
    if (node instanceof FunctionConditional) {
      FunctionConditional cond = (FunctionConditional) node;
      for (ITypedNode c: cond.conditions) {
        getAllCallsRecr(c, result);
      }
      
      for (ITypedNode c: cond.cases) {
        getAllCallsRecr(c, result);
      }
      return result;
    }
    return result;
  }
  
  
  public Call getCall(String name, int params) {
    // Returns the first call in walk order matching both name and argument count, or null; the
    // call list is rebuilt on every invocation.
    for (Call call : getAllCalls()) {
      if (call.getSignature().getName().equals(name) && call.getSignature().getParamCount() == params) {
        return call;
      }
    }
    return null;
  }
}
