/*
 * Represents one instance of a Definition for a concrete Signature, holding its formal parameters
 * and a body of type B that subclasses build in updateBodyAndSignature. The main constructor
 * registers the instance with its definition. Then update pushes it on the environment's
 * definition stack while the body is built and the return type checked. Last, a default signature
 * path is picked from its kind. A second constructor builds builtin instances from a signature
 * alone, with no definition.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFileReference;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.CGARegion;
import com.procedural.lang.cga.parser.TreeUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.antlr.runtime.tree.Tree;
import org.corebounce.io.XFile;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.IRegionXFile;

public abstract class DefinitionInstance<B extends ICGANode> extends TypedNode implements ITypedReferent, IAnnotated {
  private Signature signature;
  /**
   * Replaced by update with the definition's parameters for the current signature; as a
   * LinkedHashMap it keeps insertion order, and a lookup of an unknown name returns null.
   */
  public LinkedHashMap<String, FormalParameter> params = new LinkedHashMap<String, FormalParameter>();
  public Definition definition;
  private final boolean isBuiltin; // we cache it;  

  public B body;

  protected DefinitionInstance(CGAFileReference referringCGAFile, CGAFunctionEnvironment env, Definition definition, Signature signature) throws CGAException {
    super(referringCGAFile, env, signature.getReturnType(), definition.signatureN);
    // style only exists on the definition (we ignore the styles of param types and return types)
    this.style = definition.getStyle();
    // Builtin status comes from comparing the definition's style by reference with the backend's
    // library style, and stays fixed for the life of the instance.
    this.isBuiltin = style == env.getBackendInfo().getLibStyle();
    this.definition = definition;
    try {
      handle(CGACommon.Event.CTOR_BEGIN, 0, signature);
      // Registered before update, so the definition already holds this instance while the body is
      // built; the catch below removes it again, so a failed construction leaves nothing
      // registered.
      definition.addInstance(signature, this);
      update(env, definition, signature);
      handle(CGACommon.Event.CTOR_POST_UPDATE);
      // Runs last because it reads the signature that update stored and the subclass may have
      // replaced.
      setSignaturePath();
    } catch (CGAException e) {
      definition.removeInstance(this);
      handle(CGACommon.Event.CTOR_ERROR);
      throw e;
    } finally {
      handle(CGACommon.Event.CTOR_END);
    }
  }

  /**
   * Builds a builtin instance with no definition; env may be null, in which case no events are
   * reported, and the return type is verified against itself.
   */
  DefinitionInstance(CGAFunctionEnvironment env, Signature sig) throws CGAException.IllegalType, CGAException.TypeMismatch {
    super(env, sig.getReturnType(), new TreeUtilities.Synthetic());
    if (env != null) {
      handle(CGACommon.Event.CTOR1_BEGIN);
    }
    this.signature = sig;
    this.definition = null;
    this.isBuiltin = true;
    verify(env, sig.getReturnType());
    if (env != null) {
      handle(CGACommon.Event.CTOR1_END);
    }
  }

  protected void setSignaturePath() {
    // A path is assigned only when the current one is the shared empty constant itself (compared
    // by reference); rules keep the empty path.
    if (signature.getPath() == ClassUtilities.EMPTY_StringA) {
      if (this.isAttribute()) {
        signature.setPath(Signature.USER_ATTR_PATH);
      } else if (this.isConst()) {
        signature.setPath(Signature.USER_CONST_PATH);
      } else if (!this.isRule()) {
        signature.setPath(Signature.USER_FUNC_PATH);
      }
    }
  }

  /**
   * When the definition has no body, only the fields are replaced; neither the body nor the return
   * type is checked.
   */
  public void update(CGAFunctionEnvironment env, Definition definition, Signature signature) throws CGAException {
    this.signature = signature;
    this.params = definition.getFormalParameters(env, signature);
    this.definition = definition;
    if (definition.bodyN != null) {
      try {
        // The push is paired with the pop in finally, so the stack stays balanced even when
        // building the body throws.
        env.pushDefintion(this);
        updateBodyAndSignature(env, definition.bodyN);
        // Checks the signature as the subclass may have rewritten it against the return type of
        // the signature passed in; FunctionInstance, for example, adopts the body's type, which
        // must then be compatible with the requested one.
        verify(env, signature.getReturnType());
      } finally {
        env.popDefintion();
      }
    }
  }

  protected abstract void updateBodyAndSignature(CGAFunctionEnvironment env, Tree bodyN) throws CGAException;

  private void verify(CGAFunctionEnvironment env, ITypedNode.Type requestedReturnType) throws CGAException.IllegalType, CGAException.TypeMismatch {
    // A sel() must return a handle or a string; any other name must have a value, shape or unknown
    // return type compatible with the requested type.
    if ("sel".equals(getSignature().getName())) {
      // a sel() may only return a handle or a string
      if (getSignature().getReturnType() != ITypedNode.Type.HANDLE && getSignature().getReturnType() != ITypedNode.Type.STR) {
        throw new CGAException.IllegalType(env, EnumSet.of(ITypedNode.Type.HANDLE), getSignature().getReturnType(), treeNode);
      }
    } else {
      CGACommon.ensureValueOrShapeOrUnknownType(env, getSignature().getReturnType(), treeNode);
      CGACommon.ensureCompatibleType(env, getSignature().getReturnType(), requestedReturnType, treeNode);
    }
  }

  public ParameterReference newFormalParameterAccess(Tree refN) {
    String name = TreeUtilities.stripText(refN);
    FormalParameter formalP = params.get(name);
    return formalP == null ? null : new ParameterReference(formalP, refN);
  }

  @Override
  public final Signature getSignature() {
    return signature;
  }

  @Override
  public String getPrefix() {
    return definition.getPrefix();
  }
  
  public boolean isAttribute() {
    if (definition != null && definition.isAttribute()) {
      return true;
    }
    return false;
  }
  
  public boolean isConst() {
    if (definition != null && definition.isConst()) {
      return true;
    }
    return false;
  }
  
  public Definition getDefinition() {
    return definition;
  }
  
  public boolean isRule() {
    // isBuiltin is tested first, so the definition, null on instances from the second constructor,
    // is never dereferenced there.
    if (!isBuiltin() && definition.isRule()) {
      return true;
    }
    return false;
  }
  
  
  public boolean isOperation() {
    if (isBuiltin() && getSignature().isRule()) {
      return true;
    }
    return false;
  }
  
  @Override
  public boolean isBuiltin() {
    return isBuiltin;
  }
  
  
  // ITypedreferent ********************************
  @Override
  public String getFullText() {
    return definition.getFullText();
  }
  
  @Override
  public IRegionXFile getFullRegion() {
    return definition.getFullRegion();
  }

  @Override
  public XFile getFile() {
    return getDefiningFile();
  }
  
  public FormalParameter getFormalParameter(String name) {
    return params.get(name);
  }
  
  public void updateSignature(Signature newSignature) {
    this.signature = newSignature;
    setSignaturePath();
  }
  
  @Override
  public CGARegion getRegion() {
    if (region == null) {
      // we create region on demand
      region = new CGARegion(env, referringCGAFile, this.definition.getTreeNode().getChild(0));
    }
    return region;
  }
  
 // annotations ***************
  @Override
  public Annotation getAnnotation(String annotationName) {
    return getDefinition() == null ? null : getDefinition().getAnnotation(annotationName);
  }
  
  @Override
  public Collection<Annotation> getDirectAnnotations() {
    List<Annotation> annotations = new ArrayList<Annotation>();
    if (getDefinition() != null) {
      for (Annotation a : getDefinition().getAnnotations().values()) {
        // only those that apply to us!
        if (a.getStyle() == this.getStyle()) {
          annotations.add(a);
        }
      }
    }
    return annotations;
  }

  public B getBody() {
    return body;
  }
  
  @Override
  public String getName() {
    return definition.getName();
  }

}
