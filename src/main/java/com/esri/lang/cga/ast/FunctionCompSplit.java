/*
 * Builds a component-split node whose selector function depends on the split's value type. The
 * CombineSplitNode is created first with F_COMP, and its return type picks the bool, float or
 * string selector. That selector's function instance supplies this node's signature and shapes its
 * single argument.
 */
package com.esri.lang.cga.ast;

import com.esri.gc.Scale;
import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.ICGAEnvironment;

import java.util.EnumSet;

import org.antlr.runtime.tree.Tree;

public final class FunctionCompSplit extends CombineSplit implements ITypedNode {

	private final Signature signature;
	/**
	 * Stays Scale.ABS until setConstraint replaces it.
	 */
	private Enum<?> constraint = Scale.ABS;
	private final CGAEnvironment.Selector selector;

	public FunctionCompSplit(final ICGAEnvironment env, final Tree treeNode) throws CGAException {
		super(env, treeNode);
		// The split node has to exist before the switch, because its return type chooses the
		// selector.
		this.splitNode = new CombineSplitNode(env, treeNode, CGAEnvironment.Selector.F_COMP);
		switch (((CombineSplitNode) this.splitNode).getSignature().getReturnType()) {
		case BOOL:
			this.selector = CGAEnvironment.Selector.B_COMP;
			break;
		case FLOAT:
			this.selector = CGAEnvironment.Selector.F_COMP;
			break;
		case STR:
			this.selector = CGAEnvironment.Selector.S_COMP;
			break;
		default:
			this.selector = null;
			assert (false);
			break;
		}
		final FunctionInstance selFunc = env.getFunctionInstance(selector);
		this.signature = selFunc.getSignature();
		// The single argument is built against parameter 0 of the selected function;
		// updateChildNodes runs only after params is set.
		this.params = new ITypedNode[] { Sel.selOrString(env, treeNode, selFunc, 0) };
		updateChildNodes();
	}

	@Override
	public Signature getSignature() {
		return signature;
	}

	@Override
	public boolean evalBool() throws CGAException.IllegalType, CGAException.CannotEvaluate {
		// The split has no scalar value, so each evaluation throws CannotEvaluate.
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

	@Override
	public void setConstraint(final Enum<?> constraint) {
		this.constraint = constraint;
	}

	@Override
	public Enum<?> getConstraint() {
		return constraint;
	}

	public ITypedNode[] getParams() {
		return params;
	}

	public CGAEnvironment.Selector getSelector() {
		return selector;
	}

	@Override
	public EnumSet<CGAType> getPossibleTypes() {
		// Possible types come from the split node, not from the selector function.
		return ((CombineSplitNode) this.splitNode).getPossibleTypes();
	}

}
