/*
 * Builds the inner-rectangle split node. It fetches the operation instance first, because the
 * single string argument takes that operation's first parameter constraint, and then builds the
 * split node and the child list.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.ICGAEnvironment;

import java.util.EnumSet;

import org.antlr.runtime.tree.Tree;

public final class InnerRectangle extends CombineSplit implements IInvocation {

	private final OperationInstance op; 
	private final CGAEnvironment.Selector selector = CGAEnvironment.Selector.INNERRECTANGLE;

	public InnerRectangle(final ICGAEnvironment env, final Tree treeNode) throws CGAException {
		super(env, treeNode);
		op = env.getOperationInstance(selector);
		this.params = new ITypedNode[1];
		// The argument comes from the first tree child and is parsed as STR.
		getParams()[0] = env.expressionWithTypes(EnumSet.of(ITypedNode.CGAType.STR), treeNode.getChild(0), this.op.getSignature().getParamConstraints().get(0));
		splitNode = new CombineSplitNode(env, treeNode, selector);
		updateChildNodes();
	}

	public CGAEnvironment.Selector getSelector() {
		return selector;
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
