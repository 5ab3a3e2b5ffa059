/*
 * Adds no behaviour: a function conditional subtype whose constructor only forwards environment
 * and node.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;

import org.antlr.runtime.tree.Tree;

public class PFunctionConditional extends FunctionConditional {

	public PFunctionConditional(CGAFunctionEnvironment env, Tree node) throws CGAException {
		super(env, node);
	}

}
