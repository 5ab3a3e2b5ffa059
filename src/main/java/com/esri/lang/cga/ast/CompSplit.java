/*
 * Builds the node for a comp split: with the COMP selector pushed on the environment, it looks up
 * the typed COMP definition, makes the first child its single selector-or-string parameter, and
 * wraps the children in a CombineSplitNode whose child count is the split count.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.ICGAEnvironment;

import org.antlr.runtime.tree.Tree;

/**
 * Node for manipulating splitting.
 */
public final class CompSplit extends CombineSplit {

	public CompSplit(ICGAEnvironment env, Tree tree) throws CGAException {
		super(env, tree);
		handle(CGACommon.Event.CTOR_BEGIN);

		env.pushSelector(CGAEnvironment.Selector.COMP);
		try {
			op = env.getTypedDefintion(CGAEnvironment.Selector.COMP);
			// Without a typed COMP definition in scope the split is rejected.
			if (op == null)
				throw new CGAException.IllegalSplit(env, tree);
			params = new ITypedNode[] { Sel.selOrString(env, tree, op, 0) };

			handle(CGACommon.Event.CTOR_BEFORE_CHILDREN);

			splitNode = new CombineSplitNode(env, tree);
			handle(CGACommon.Event.CTOR_END);
		} finally {
			// Popping in finally keeps the selector stack balanced even when the lookup or a child
			// constructor throws.
			env.popSelector();
		}
	}

	@Override
	public int getNumSplits() {
		return splitNode.children.length;
	}

}
