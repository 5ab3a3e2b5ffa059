/*
 * Builds the AST node for a split-area invocation. It checks whether an adjust selector follows
 * the split axis, takes the one- or two-parameter operation, resolves each parameter through
 * Sel.selOrString against it, and wraps the split scopes in a root split node.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.ICGAEnvironment;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.tree.Tree;

public final class SplitArea extends AbstractSplit implements IInvocation {

	private OperationInstance op;

	private static final int PARAM_SPLIT_AXIS = 0;
	private static final int PARAM_ADJUST_SELECTOR = 1;

	public SplitArea(ICGAEnvironment env, Tree splitAreaInvocationNode) throws CGAException {
		super(env, splitAreaInvocationNode);
		// A closing parenthesis right after the axis means there is no adjust selector, giving
		// SPLIT_AREA_1 with one param.
		final boolean hasAdjustSelector = TreeUtilities.stripText(splitAreaInvocationNode.getChild(1)).equals(")") ? false
				: true;
		final CGAEnvironment.Selector selector = hasAdjustSelector ? CGAEnvironment.Selector.SPLIT_AREA_2 : CGAEnvironment.Selector.SPLIT_AREA_1;
		this.params = new ITypedNode[hasAdjustSelector ? 2 : 1];

		// The operation is fetched before the params because selOrString needs it.
		this.op = env.getOperationInstance(selector);
		this.params[PARAM_SPLIT_AXIS] = Sel.selOrString(env, splitAreaInvocationNode, op, PARAM_SPLIT_AXIS);
		if (hasAdjustSelector) {
			this.params[PARAM_ADJUST_SELECTOR] = Sel.selOrString(env, splitAreaInvocationNode, op, PARAM_ADJUST_SELECTOR);
		}
		// The root split node receives params.length + 1, which is 2 without an adjust selector
		// and 3 with one.
		splitNode = new RootSplitNode(this, env, params.length + 1, splitAreaInvocationNode);
		updateChildNodes();
	}

	public ITypedNode[] getParams() {
		return params;
	}

	public OperationInstance getOp() {
		return op;
	}
}
