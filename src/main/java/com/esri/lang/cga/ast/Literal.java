/*
 * Base for literal expression nodes. Each gets a function signature whose name is built from its
 * return type. By default the three typed evaluators throw IllegalType, naming the literal's own
 * type and the type requested.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFileReference;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.CGARegion;

import java.util.EnumSet;

import org.antlr.runtime.tree.Tree;

public abstract class Literal extends TypedNode {
	private Signature signature;

	public Literal(CGAFunctionEnvironment env, Type returnType, Tree treeNode) {
		super(env,returnType, treeNode);
		// the signature name encodes the literal's type
		signature = Signature.function(returnType, "#literal_"+returnType);
	}
	/**
	 * This variant also takes a file reference, which it hands to the TypedNode constructor; the
	 * signature is built the same way.
	 */
	public Literal(CGAFileReference node, CGAFunctionEnvironment env,
			Type returnType, Tree treeNode) {
		super(node, env, returnType, treeNode);
		signature = Signature.function(returnType, "#literal_"+returnType);
	}

	@Override
	public CGARegion getFullRegion() {
		// A literal's full region is just its own region.
		return getRegion();
	}

	public Signature getSignature() {
		return signature;
	}
	public boolean evalBool() throws CGAException.IllegalType {
		// E.g. a FLOAT literal asked for a bool throws IllegalType with the set {FLOAT} against
		// BOOL.
		throw new CGAException.IllegalType(env, EnumSet.of(getSignature().getReturnType()), Type.BOOL, getTreeNode());
	}
	public double evalFloat() throws CGAException.IllegalType {
		throw new CGAException.IllegalType(env, EnumSet.of(getSignature().getReturnType()), Type.FLOAT, getTreeNode());
	}
	public String evalStr() throws CGAException.IllegalType {
		throw new CGAException.IllegalType(env, EnumSet.of(getSignature().getReturnType()), Type.STR, getTreeNode());
	}
}
