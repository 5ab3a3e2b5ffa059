package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.tree.Tree;
import org.corebounce.io.XFile;

// TODO rename ParamSignature
// and build the FormalParamAST that has a signature
public final class FormalParameter extends TypedNode implements ITypedReferent {
  public int index;
  private Signature signature;

  /**
   * The parameter's signature is a function signature named after the stripped node text; only
   * value or forward types are accepted.
   */
  FormalParameter(CGAFunctionEnvironment env, Type type, Tree treeN, int index) throws CGAException.IllegalType {
    super(env, type, treeN);
    handle(CGACommon.Event.CTOR_BEGIN);
    this.index = index;
    this.signature = Signature.function(type, TreeUtilities.stripText(treeN));
    CGACommon.ensureValueOrForwardType(env, type, treeN);
    handle(CGACommon.Event.CTOR_END);
  }
  
  /**
   * Copy keeps the index and the signature.
   */
  public FormalParameter(FormalParameter org) {
    super(org);
    handle(CGACommon.Event.CTOR1_BEGIN);
    this.index = org.index;
    this.signature = org.signature;
    handle(CGACommon.Event.CTOR1_END);
  }

  /**
   * A parameter belongs to its own definition, so its file is the referring file.
   */
  @Override
  public XFile getFile() {
    // since they are relative to nothing else than their own definition
    return this.getReferringFile();
  }
  
  @Override
  public XFile getDefiningFile() {
    // A formalparameter is defined in the same CGAFile in which it is 
    // referenced: the exiting definition's file.
    return this.getReferringFile();
  }

  @Override
  public Signature getSignature() {
    return signature;
  }
  
  @Override
  public boolean isBuiltin() {
    return false;
  }
  
  
  @Override
  public String getPrefix() {
    return "";
  }
  
  /**
   * A formal parameter has no value at analysis time, so every evaluation throws.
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
