/*
 * Node for a case label that holds the tree of its body; the label's full region and text extend
 * from the label to the end of the body.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAFunctionEnvironment;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.tree.Tree;
import org.corebounce.util.IRegionXFile;

public class CaseLabel extends CGANode {

	private ICGANode body;

	public CaseLabel(CGAFunctionEnvironment env,Tree treeNode, ICGANode body) {
		super(env, treeNode);
		handle(CGACommon.Event.CTOR_BEGIN);
		this.body=body;
		handle(CGACommon.Event.CTOR_END);
	}

	@Override
	protected int getTokenEndIndexFull() {
		// The end index comes from the body tree rather than the label's own tree.
		return TreeUtilities.getTokenEndIndexFull(body.getTreeNode());
	}

	@Override
	public IRegionXFile getFullRegion() {
		return super.getFullRegion();
	}

	@Override
	public String toString(){
		return getTreeNode().getText();
	}

}
