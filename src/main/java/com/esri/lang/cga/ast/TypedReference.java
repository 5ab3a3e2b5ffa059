package com.esri.lang.cga.ast;

import com.esri.gc.Scale;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.antlr.runtime.tree.Tree;
import org.corebounce.collections.RefList;
import org.corebounce.io.XFile;

/**
 * A generic base-class for typed references.
 * 
 */
public abstract class TypedReference<RL extends ITypedReferent> extends Reference<RL> implements ITypedNode {

	private Enum<?> constraint = Scale.ABS;

	protected TypedReference(final CGAFunctionEnvironment env, final Tree tree, final RefList<RL> refs) {
		super(env, tree, refs);
	}

	@Override
	public Signature getSignature() {
		return getFirstReferent().getSignature();
	}

	@Override
	public boolean refersTo(IReferent ii) {
		if (super.refersTo(ii)) return true;

		if (ii instanceof ITypedReferent) {
			if (getFirstReferent() == null) return false;
			Signature sig = getSignature();
			// For non-builtin references, any dotted qualifier is dropped so only the last segment
			// of the signature is compared.
			if (!isBuiltin()) {
				String s = sig.getSignatureString();
				int p = s.lastIndexOf('.');
				if (p > 0) s = s.substring(p + 1);
				sig = Signature.forString(s);
			}

			// Referents of different concrete classes never match, even with equal signatures.
			if (ii.getClass() != getFirstReferent().getClass()) return false;

			ITypedReferent rii = (ITypedReferent) ii;
			if (!rii.getSignature().matchesNameAndParamCount(sig)) return false;

			// A builtin referent matches only a builtin reference; otherwise both must come from
			// the same defining file.
			if (ii.isBuiltin()) {
				return isBuiltin();
			} else {
				final XFile file = ii.getDefiningFile();
				return file.equals(getDefiningFile());
			}
		} else if ((ii instanceof Style) && !isBuiltin()) {
			if (getFirstReferent() != null //
					&& getStyle().getName().equals(((Style) ii).getName()) //
					&& ii.getDefiningFile().equals(getDefiningFile())) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 
	 * @return {@code true} when the referents can be treated as one: there is
	 *         at most one, the tree names a style (the referents are then
	 *         narrowed to that style's referent), or all referents are the
	 *         same; otherwise {@code false}
	 */
	public boolean canCombineReferents() {
		if (referents.size() <= 1) return true;
		final String s = TreeUtilities.getStyle(getTreeNode());
		if (s != null) {
			// Picks the referent at the style's index, so the referent list is taken to be ordered
			// by style index.
			final RL ref = referents.get(this.env.getIndex(this.env.getStyle(s)));
			setReferents(new RefList<RL>(ref));
			return true;
		}

		// TODO if referents are computed from same definition, they should
		// be resolved when analysing first
		final RL[] refA = referents._getArray();
		final RL first = refA[0];
		for (int i = 1; i < referents.size(); i++) {
			// Compares identity, not equality; equal but distinct referents prevent combining.
			if (first != refA[i]) return false;
		}
		return true;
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
