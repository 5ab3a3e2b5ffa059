/*
 * Common contract of nodes in the CGA syntax tree: each exposes its parser tree node, source
 * regions and text, defining file, referring CGA file, environment, style and document, and nodes
 * are comparable to one another.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAFileReference;
import com.esri.lang.cga.CGAFunctionEnvironment;

import org.antlr.runtime.tree.Tree;
import org.corebounce.io.XFile;
import org.corebounce.util.IRegion;
import org.corebounce.util.IRegionXFile;
import org.eclipse.jface.text.IDocument;

// a node in the CGA AST
public interface ICGANode extends Comparable<ICGANode> {
  public IRegionXFile getRegion();
  public Tree getTreeNode();
  public String getFullText(); 
  public XFile getDefiningFile();
  public CGAFunctionEnvironment getCGAEnvironment();
  public CGAFileReference getReferringCGAFile();
  public Style getStyle();

  public IDocument getDocument();

  public IRegion getFullRegion();
}
