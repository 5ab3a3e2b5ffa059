/*
 * Abstract base for typed AST nodes that carries a mutable constraint value. The constraint starts
 * as Scale.ABS and can be replaced through setConstraint.
 */
package com.esri.lang.cga.ast;

import com.esri.gc.Scale;
import com.esri.lang.cga.CGAFileReference;
import com.esri.lang.cga.CGAFunctionEnvironment;

import org.antlr.runtime.tree.Tree;

/**
 * A generic base-class for typed nodes.
 * 
 */
public abstract class TypedNode extends CGANode implements ITypedNode {

	public static final TypedNode[] EMPTY_CGATypedNodeA = new TypedNode[0];

	/**
	 * Default constraint until setConstraint is called.
	 */
	private Enum<?> constraint = Scale.ABS;

	protected TypedNode(final CGAFunctionEnvironment env, final Type ast, final Tree node) {
		super(env, node);
	}

	public TypedNode(final TypedNode n) {
		super(n);
	}

	public TypedNode(final CGAFileReference refFile, final CGAFunctionEnvironment env, final Type ast, final Tree node) {
		super(refFile, env, node);
	}

	@Override
	public final void setConstraint(final Enum<?> constraint) {
		this.constraint = constraint;
	}

	@Override
	public final Enum<?> getConstraint() {
		return this.constraint;
	}
}
