/*
 * Abstract split base that exposes the CombineSplitNode held in its public splitNode field.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.ICGAEnvironment;

import org.antlr.runtime.tree.Tree;

public abstract class CombineSplit extends AbstractSplit {

	public CombineSplitNode splitNode;
	
	public CombineSplit(ICGAEnvironment env,Tree treeNode) {
		super(env,treeNode);
	}

	public CombineSplitNode getSplitNode() {
		return splitNode;
	}

}
