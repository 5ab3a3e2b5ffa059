/*
 * Turns a percentage case of a probabilistic conditional into a bool call to "p". The call's
 * argument is the case's probability rescaled by the share that earlier cases have already used.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

public final class ProbabilityLiteral extends Call {

	public ProbabilityLiteral(CGAFunctionEnvironment env, Tree node) throws CGAException {
		super(env, ITypedNode.Type.BOOL, "p", createNode(env, node));
	}
	private static Tree createNode(final CGAFunctionEnvironment env, final Tree node) throws CGAException.IllegalParameter {
		if (node.getChildCount() == 0) { // i.e. if this is a modifiable node
			final String str = TreeUtilities.stripText(node);
			// The last character is dropped and the rest is read as a percent, e.g. "30%" gives
			// 0.3.
			final double f = Double.parseDouble(str.substring(0, str.length()-1)) / 100.0;
			// probability relative to what is left by the preceding cases
			final double constAdjusted = f / (1.0 - env.getCurrentConditional().getSum());
			env.getCurrentConditional().add(env, f);
			// The adjusted value is attached as a NUMBER child. A node seen again already has a
			// child, so it is neither rescaled nor added to the sum twice.
			node.addChild(new CommonTree(new CommonToken(CGAParser.NUMBER, constAdjusted+"")));
		}
		return node;
	}
	@Override
	public String toString() {
		return getTreeNode().toString();
	}
}
