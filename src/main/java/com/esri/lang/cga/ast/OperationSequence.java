/*
 * Builds a node for an operation sequence by turning each child of its parse tree into an
 * operation node through the environment, in source order. Its region is computed from the token
 * stream on first request and cached. The full region widens it to span from the sequence's first
 * token to the end index given by TreeUtilities.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.CGARegion;
import com.esri.lang.cga.ICGAEnvironment;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.tree.Tree;

/** A sequence of operations */
public class OperationSequence extends CGANode {
	
	public CGANode[] operations;

	public OperationSequence(ICGAEnvironment env, Tree treeNode) throws CGAException {
		super((CGAFunctionEnvironment) env, treeNode);
		handle(CGACommon.Event.CTOR_BEGIN);
		final Tree [] opTrees = TreeUtilities.getChildren(treeNode);
		operations = new CGANode[opTrees.length];
		for (int i=0;i<opTrees.length;i++)
			operations[i] = env.ruleOrShapeOp(opTrees[i]);
		handle(CGACommon.Event.CTOR_END);
	}
	@Override
	public String toString() {
		return "OperationSequence";
	}
	@Override
	public CGARegion getRegion() {
		if (region == null) {
			// The scan walks backwards from the token just before the sequence, skipping
			// whitespace so that the token tested is the nearest non-whitespace one.
			int i = treeNode.getTokenStartIndex() - 1;
			// skip preceding whitespace tokens
			while (i >= 0 && env.getToken(i).getType() == CGAParser.WS) i--;
			// With a separator before it, the region starts after the separator and extends to the
			// token before the next one, unless a '|' or '}' follows.
			if (env.getToken(i).getType() == CGAParser.COLON) { // a separator token precedes the sequence
				// The start is the token right after the colon, which may itself be whitespace.
				region = new CGARegion(definingCGAFile, env.getToken(i + 1));
				i = treeNode.getTokenStopIndex() + 1;
				while (i < env.getNumTokens() && env.getToken(i).getType() == CGAParser.WS) i++;
				// Past the last token, whitespace is skipped first. If the stream ends there, or
				// the next real token is a bar or a closing brace, the sequence's own last token
				// ends the region. Otherwise the region ends at the token just before that next
				// token, so trailing whitespace is included.
				if (i < env.getNumTokens() && env.getToken(i).getType() != CGAParser.BAR && !"}".equals(env.getToken(i).getText()))
					region.add(new CGARegion(definingCGAFile, env.getToken(i - 1)));
				else
					region.add(new CGARegion(definingCGAFile, env.getToken(treeNode.getTokenStopIndex())));
			} else {
				// Without a preceding colon, the region spans exactly the sequence's first through
				// last token.
				region = new CGARegion(definingCGAFile, env.getToken(treeNode.getTokenStartIndex()));
				region.add(new CGARegion(definingCGAFile, env.getToken(treeNode.getTokenStopIndex())));
			}
		}
		return region;
	}
	@Override
	public CGARegion getFullRegion() {
		try {
			// The full end index is computed once and kept in the field; a negative value marks it
			// as not yet known.
			if (tokenEndIndexFull < 0)
				tokenEndIndexFull = TreeUtilities.getTokenEndIndexFull(treeNode); 
			CGARegion ret = new CGARegion(env.getBuildState(getReferringCGAFile().getDefiningFile()), env.getToken(tokenEndIndexFull));
			ret.add(getRegion());
			ret.add(new CGARegion(getRegion().getBuildState(), env.getToken(treeNode.getTokenStartIndex())));
			return ret;
		} catch (Throwable e) {
			return null;
		}
	}
}
