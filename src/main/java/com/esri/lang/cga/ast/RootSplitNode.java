/*
 * Builds the top node of a split from its parse tree. Children from offset onward become split
 * nodes, except a trailing star child, which becomes the repeat selector. Without a star, a
 * synthetic empty selector at the split's end token takes its place. Token indices and regions are
 * delegated to the parent split.
 */
package com.esri.lang.cga.ast;

import com.esri.gc.Scale;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.CGARegion;
import com.esri.lang.cga.ICGAEnvironment;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.tree.Tree;
import org.corebounce.util.IRegionXFile;

public class RootSplitNode extends AbstractSplitNode {
	public final SelectorStr repeatNode;
	private final AbstractSplit split;
	public RootSplitNode(AbstractSplit parent, ICGAEnvironment env, int offset, Tree node) throws CGAException {
		super(env, new TreeUtilities.Synthetic(node, "<split>", CGAParser.ID));
		handle(CGACommon.Event.CTOR_BEGIN);
		split = parent;
		// E.g. 4 children with offset 1 and a trailing star give n = 2 child nodes.
		int n = node.getChildCount() - offset;
		// a trailing "*" child is the repeat selector
		if (node.getChild(node.getChildCount()-1).getType() == CGAParser.STAR) {
			repeat = true;
			repeatNode = new SelectorStr((CGAFunctionEnvironment)env, node.getChild(node.getChildCount()-1), REPEAT);
			n--;
		} else {
			repeatNode = new SelectorStr((CGAFunctionEnvironment)env, new TreeUtilities.Synthetic(env.getToken(getTokenEndIndexFull()), 1, "", CGAParser.ID), REPEAT);
		}
		// compute the region of the repeat node up front
		repeatNode.getFullRegion();
		children = new AbstractSplitNode[n];
		for (int i = 0;i < n;i++) {
			// Children are read at i + offset. Because the star is last and n was reduced by one,
			// it is never among them.
			children[i] = env.ruleOrShapeOp(node.getChild(i + offset));
		}
		// Constraint and value are fixed: the node is a ratio of 1.0.
		constraint = Scale.RATIO;
		floatExpr = new FloatLiteral((CGAFunctionEnvironment)env, node, 1.0);//placeholder
		handle(CGACommon.Event.CTOR_END);
	}
	@Override protected int getTokenStartIndex() {
		return split.getTokenStartIndex();
	}	
	@Override protected int getTokenEndIndexFull() {
		return split.getTokenEndIndexFull();
	}	
	@Override public CGARegion getRegion() {
		return split.getRegion();
	}
	@Override public IRegionXFile getFullRegion(){
		return split.getFullRegion();
	}
}
