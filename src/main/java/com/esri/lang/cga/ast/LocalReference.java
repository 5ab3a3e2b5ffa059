/*
 * Reference to a single local instance. The instance's environment is reused, and evaluation is
 * forwarded to the referent.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import org.antlr.runtime.tree.Tree;
import org.corebounce.collections.RefList;

public class LocalReference<RL extends LocalInstance> extends TypedReference<RL> {

	protected LocalReference(final RL instance, final Tree treeNode) {
		// The RefList holds exactly this one instance, which getFirstReferent returns.
		super(instance.env, treeNode, new RefList<RL>(instance));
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
	public boolean refersTo(IReferent referent) {
		// Two referents match when they share the same tree node object; the referent objects
		// themselves are not compared.
		if (this.getFirstReferent().getTreeNode() == referent.getTreeNode()) { return true; }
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
