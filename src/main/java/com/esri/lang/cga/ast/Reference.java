/*
 * Base for AST nodes that refer to one or more referents held in a RefList, with parameters
 * defaulting to an empty array. Every mutator refreshes a cached first referent, the earliest
 * non-null entry, which most accessors rely on. refersTo checks list membership.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAFileReference;
import com.esri.lang.cga.CGAFunctionEnvironment;

import org.antlr.runtime.tree.Tree;
import org.corebounce.collections.RefList;
import org.corebounce.io.XFile;

public abstract class Reference<RL extends IReferent> extends CGANode {
	public ITypedNode [] params = TypedNode.EMPTY_CGATypedNodeA;
	protected RefList<RL> referents;
	private RL firstReferent;

	protected Reference(CGAFunctionEnvironment env, Tree node, RefList<RL> referents) {
		super(env, node);
		setReferents(referents);
	}
	protected Reference(CGAFileReference fileReference, CGAFunctionEnvironment env, Tree node, RefList<RL> referents) {
		super(fileReference, env, node);
		setReferents(referents);
	}
	protected void updateFirstReferent() {
		// Walks the backing array up to the list size. If every entry is null, the previously
		// cached first referent is kept.
		IReferent [] a = (IReferent[]) referents._getArray();
		for (int i=0, k=referents.size();i<k;i++)
			if (a[i] != null) {
				firstReferent = (RL) a[i];
				return;
			}
	}
	protected void addReferent(RL referent) {
		referents.add(referent);
		updateFirstReferent();
	}
	protected final void setReferents(final RefList<RL> referents) {
		this.referents = referents;
		// A null list is accepted and leaves the cached first referent untouched.
		if (referents != null)
			updateFirstReferent();
	}
	protected final void setReferent(final int idx, final RL referent) {
		// After a slot is replaced, the first referent is recomputed, e.g. setting slot 0 in
		// [null, b] to a makes a the first.
		referents.set(idx, referent);
		updateFirstReferent();
	}
	public final RL getReferent(final int i) {
		return referents.get(i);
	}
	public final int numReferents() {
		return referents.size();
	}
	public final RL getFirstReferent() {
		return firstReferent;
	}
	
	public abstract boolean isBuiltin();
	public abstract String getPrefix();
	
	/** By default, a reference refers to any of its referents */
	public boolean refersTo(IReferent r) {
		return referents.contains(r);
	}
	public XFile getDefiningFile() {
		return getFirstReferent().getFile(); // overridden e.g. by invocations
	}
}
