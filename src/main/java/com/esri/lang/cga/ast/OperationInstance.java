/*
 * Represents a built-in operation as a rule instance built from a signature alone, with null
 * passed to the parent. It has no body, and updating body or signature is refused.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;

import org.antlr.runtime.tree.Tree;

public final class OperationInstance extends RuleInstance {
	public static Class<OperationInstance> CLS_OperationInstance = OperationInstance.class;
	public OperationInstance(Signature signature) throws CGAException.IllegalType, CGAException.TypeMismatch {
		super(null, signature);
	}

	/**
	 * We don't have a tree or signature to update <br>
	 */
	@Override
	protected void updateBodyAndSignature(CGAFunctionEnvironment parentEnv, Tree node) {
		// Any update fails because there is no tree to read a body or signature from.
		throw new UnsupportedOperationException();
	}

	@Override
	public CGANode getBody() {
		return null;
	}
}
