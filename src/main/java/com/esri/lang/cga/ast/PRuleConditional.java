/*
 * A rule conditional subtype that adds nothing; its constructor only forwards environment and
 * node.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.ICGAEnvironment;

import org.antlr.runtime.tree.Tree;

public class PRuleConditional extends RuleConditional {

	public PRuleConditional(ICGAEnvironment env, Tree node) throws CGAException {
		super(env, node);
	}

}
