/*
 * Compiles the arguments of an area setback invocation. The arguments are the children before the
 * first combine split node, so that node's position gives the argument count. Each argument is
 * type-checked through the environment, and the resolved types pick the selector for the exact
 * call form. The params and selector fields come from Setback and are filled by compileParams.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.ICGAEnvironment;

import java.util.EnumSet;

import org.antlr.runtime.tree.Tree;

public final class SetbackArea extends Setback {

	public SetbackArea(ICGAEnvironment env, Tree setbackNode) throws CGAException {
		super(env, setbackNode);
	}

	@Override
	protected void compileParams() throws CGAException {
		// the position of the first combine split node tells how many parameters were given
		assert (!CGACommon.isCombineSplitNode(treeNode.getChild(0))
				&& (CGACommon.isCombineSplitNode(treeNode.getChild(1)) || CGACommon.isCombineSplitNode(treeNode.getChild(2))
						|| CGACommon.isCombineSplitNode(treeNode.getChild(3)) || CGACommon.isCombineSplitNode(treeNode
						.getChild(4))));
		// The combine split at child 1 leaves a single argument, which must be a float.
		if (CGACommon.isCombineSplitNode(treeNode.getChild(1))) {
           // float
			params = new ITypedNode[] {
					env.expressionWithTypes(EnumSet.of(ITypedNode.CGAType.FLOAT), treeNode.getChild(0), null),
					};
			selector = CGAEnvironment.Selector.SETBACK_AREA_F;
		}
		else if (CGACommon.isCombineSplitNode(treeNode.getChild(2))) {
            // float, float or float array
			params = new ITypedNode[] {
					env.expressionWithTypes(EnumSet.of(ITypedNode.CGAType.FLOAT), treeNode.getChild(0), null),
					env.expressionWithTypes(EnumSet.of(ITypedNode.CGAType.FLOAT, ITypedNode.CGAType.FLOATA), treeNode.getChild(1), null),
					};
			// Only the second argument may be either type, so its resolved return type picks the
			// selector: a float gives SETBACK_AREA_FF and a float array gives SETBACK_AREA_FP.
			selector = (params[1].getSignature().getReturnType() == ITypedNode.CGAType.FLOAT) ? CGAEnvironment.Selector.SETBACK_AREA_FF : CGAEnvironment.Selector.SETBACK_AREA_FP;
		}
		else if (CGACommon.isCombineSplitNode(treeNode.getChild(3))) {
            // float, float array, float or float array
			params = new ITypedNode[] { env.expressionWithTypes(EnumSet.of(ITypedNode.CGAType.FLOAT), treeNode.getChild(0), null),
					env.expressionWithTypes(EnumSet.of(ITypedNode.CGAType.FLOATA), treeNode.getChild(1), null),
					env.expressionWithTypes(EnumSet.of(ITypedNode.CGAType.FLOAT, ITypedNode.CGAType.FLOATA), treeNode.getChild(2), null),
					};
			// Here the third argument is the flexible one: a float gives SETBACK_AREA_FPF and an
			// array gives SETBACK_AREA_FPP.
			selector = (params[2].getSignature().getReturnType() == ITypedNode.CGAType.FLOAT) ? CGAEnvironment.Selector.SETBACK_AREA_FPF : CGAEnvironment.Selector.SETBACK_AREA_FPP;
		}
		else {
            // float, float array, float array, float
			params = new ITypedNode[] { env.expressionWithTypes(EnumSet.of(ITypedNode.CGAType.FLOAT), treeNode.getChild(0), null),
					env.expressionWithTypes(EnumSet.of(ITypedNode.CGAType.FLOATA), treeNode.getChild(1), null),
					env.expressionWithTypes(EnumSet.of(ITypedNode.CGAType.FLOATA), treeNode.getChild(2), null),
					env.expressionWithTypes(EnumSet.of(ITypedNode.CGAType.FLOAT), treeNode.getChild(3), null),
					 };
			selector = CGAEnvironment.Selector.SETBACK_AREA_FPPF;
		}
	}
}
