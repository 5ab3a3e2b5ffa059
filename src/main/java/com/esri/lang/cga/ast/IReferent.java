package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAFunctionEnvironment;

import java.io.IOException;

import org.antlr.runtime.tree.Tree;
import org.corebounce.io.XFile;
import org.corebounce.util.IRegionXFile;

// common super-interface that doesnt know about signatures
public interface IReferent {


  /**
   * File reported for this referent; may differ from the defining file.
   */
  public XFile getFile();

  /**
   * Every referent knows the environment it lives in.
   */
  // TODO how does this look for builtin functions?
  public CGAFunctionEnvironment getCGAEnvironment() throws IOException;

  /**
   * File in which the referent is referenced.
   */
  public XFile getReferringFile();

  /**
   * File in which the referent is defined.
   */
  public XFile getDefiningFile();

  /**
   * If it's a builtin of the language or backend 
   */
  public boolean isBuiltin();

  /**
   * Full region and tree node locate the whole definition; getRegion() may cover only part of it.
   */
  public IRegionXFile getFullRegion();
  public Tree getTreeNode();
  public String getPrefix();
  public IRegionXFile getRegion();
  public Style getStyle();

}
