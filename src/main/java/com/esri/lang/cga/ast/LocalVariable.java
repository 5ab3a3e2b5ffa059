/*
 * Local variable whose tree has the name as child 0 and the initializer as child 1. Its type is
 * the initializer's return type, and each evaluation delegates to that body.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.tree.Tree;

public final class LocalVariable extends LocalInstance {

	private final Signature signature;
	private final ITypedNode body;
	private final CGANode[] childNodes;

	LocalVariable(final CGAFunctionEnvironment env, final Tree treeNode, final int index) throws CGAException {
		super(env, treeNode, index);
		// Parsed with no expected type, so the body's own return type becomes the variable's type
		// in the signature.
		body = env.expressionWithType(ITypedNode.Type.UNKNOWN, treeNode.getChild(1), null);
		signature = Signature.function(body.getSignature().getReturnType(), TreeUtilities.stripText(treeNode.getChild(0)));
		// The body is listed as a child only when it is a CGANode; otherwise the variable has no
		// child nodes.
		if (body instanceof CGANode) {
			final CGANode node = (CGANode) body;
			childNodes = new CGANode[] { node };
		} else {
			childNodes = EMPTY_CGANodeA;
		}
	}

	public CGANode[] getChildNodes() {
		return childNodes;
	}

	public ITypedNode getBody() {
		return body;
	}

	@Override
	public Signature getSignature() {
		return signature;
	}

	@Override
	public boolean evalBool() throws CGAException.IllegalType, CGAException.CannotEvaluate {
		// Each evaluation re-evaluates the body; no value is cached.
		return body.evalBool();
	}

	@Override
	public double evalFloat() throws CGAException.IllegalType, CGAException.CannotEvaluate {
		return body.evalFloat();
	}

	@Override
	public String evalStr() throws CGAException.IllegalType, CGAException.CannotEvaluate {
		return body.evalStr();
	}

	@Override
	public String toString() {
		return signature.getName();
	}

}
