/*
 * Refers to one formal parameter from inside an expression. On construction it registers itself
 * with the style. All evaluation is forwarded to that parameter, and it has an empty prefix and is
 * never builtin.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;

import org.antlr.runtime.tree.Tree;
import org.corebounce.collections.RefList;

public final class ParameterReference extends TypedReference<FormalParameter> {
	// This is a parameter IDENT that is being referred to in an expression
	protected ParameterReference(FormalParameter param, Tree node) {
		super(param.env, node, new RefList<FormalParameter>(param));
		handle(CGACommon.Event.CTOR_BEGIN);
		style.put(this);
		handle(CGACommon.Event.CTOR_END);
	}
	@Override
	public String getPrefix() {
		return "";
	}
	
	@Override
	public boolean isBuiltin() {
		return false;
	}
	
	@Override
	public boolean refersTo(IReferent r) {
		// A referent matches when it shares the parameter's tree node object, not when it is the
		// same object. So a different referent built on that node also counts.
		if (getFirstReferent().getTreeNode() == r.getTreeNode())
			return true;
		else
			return false;
	}

	@Override
	public boolean evalBool() throws CGAException.IllegalType, CGAException.CannotEvaluate {
		return getFirstReferent().evalBool();
	}
	@Override
	public double evalFloat() throws CGAException.IllegalType, CGAException.CannotEvaluate {
		return getFirstReferent().evalFloat();
	}
	@Override
	public String evalStr() throws CGAException.IllegalType, CGAException.CannotEvaluate {
		return getFirstReferent().evalStr();
	}
}
