/*
 * Builds the rule-based component-split node from the COMP operation, one selector-or-string
 * argument and a split node without a selector.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.ICGAEnvironment;

import org.antlr.runtime.tree.Tree;

public final class RuleCompSplit extends CombineSplit implements IInvocation {

	private OperationInstance op;

	public RuleCompSplit(final ICGAEnvironment env, final Tree treeNode) throws CGAException {
		super(env, treeNode);
		// Params need the operation's signature.
		this.op = env.getTypedDefintion(CGAEnvironment.Selector.COMP);
		// Built against parameter 0 of op.
		this.params = new ITypedNode[] { Sel.selOrString(env, treeNode, this.op, 0) };
		this.splitNode = new CombineSplitNode(env, treeNode);
	}

	@Override
	public int getNumSplits() {
		// The split count is the number of the split node's children.
		return splitNode.children.length;
	}

	@Override
	public ITypedNode[] getParams() {
		return params;
	}

	@Override
	public OperationInstance getOp() {
		return op;
	}

}
