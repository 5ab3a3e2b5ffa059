package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAFunctionEnvironment;

import org.antlr.runtime.tree.Tree;
import org.corebounce.io.XFile;

/**
 * Local definitions always live in the file that refers to them, so file lookups return the
 * referring file.
 */
public abstract class LocalInstance extends TypedNode implements ITypedReferent {

	public final int index;

	/**
	 * index is the position of this local within its enclosing function environment.
	 */
	LocalInstance(final CGAFunctionEnvironment env, final Tree treeNode, final int index) {
		super(env, ITypedNode.Type.UNKNOWN, treeNode);
		this.index = index;
	}
	
	/**
	 * An instance is always found at the referring file
	 */
	@Override
	public XFile getFile() {
		return getReferringFile();
	}
	
	/**
	 * An instance is always found at the referring file
	 */
	@Override
	public XFile getDefiningFile() {
		return getReferringFile();
	}
	
	@Override
	public boolean isBuiltin() {
		return false;
	}

	@Override
	public String getPrefix() {
		return "";
	}

}
