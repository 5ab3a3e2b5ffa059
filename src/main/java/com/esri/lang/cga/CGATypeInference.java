/*
 * Finds parameter types for a CGA definition by trying type combinations and asking the definition
 * for a typed instance of each. A mutable signature char array holds the name, a return-type char
 * (SHAPE for rules, UNKNOWN otherwise) and one type char per parameter. recursiveTypeIteration
 * rewrites the parameter chars depth first. createTypedInstanceAndAddUsedParamTypes feeds each
 * attempt's formal parameters, taken from the new instance or from the TypeMismatch, back into the
 * per-parameter Param sets. Those sets steer which types are tried next, and FallBack unwinds the
 * recursion when an earlier parameter's current type drops out of its set.
 */
package com.esri.lang.cga;

import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.FormalParameter;
import com.esri.lang.cga.ast.ITypedNode;
import com.esri.lang.cga.ast.ITypedNode.CGAType;
import com.esri.lang.cga.ast.Signature;

import java.util.ArrayList;
import java.util.EnumSet;

import org.corebounce.util.TextUtilities;

public final class CGATypeInference {

	/**
	 * Order in which types are tried for each parameter; the first entry is also the initial char
	 * in every parameter slot and the only type a fresh Param allows.
	 */
	private static final ITypedNode.CGAType[] ORDERED_TYPE_GUESS = { CGAType.FLOAT, CGAType.STR, CGAType.BOOL, CGAType.FLOATA, CGAType.STRA, CGAType.BOOLA };

	/**
	 * Each call builds its own inference object, because the signature buffer, the Param list and
	 * the last mismatch are state for a single run.
	 */
	public static void createTypedInstance(Definition definition, boolean allowParamTypeNarrowing) throws CGAException {
		new CGATypeInference(definition, allowParamTypeNarrowing).createTypedInstance();
	}

	/**
	 * Index in signature of the first parameter char; the parameter chars fill the tail, so with
	 * two parameters it is signature.length - 2.
	 */
	private final int argOff;
	private final char[] signature;
	private final Definition def;
	private final ArrayList<Param> params = new ArrayList<Param>();
	/**
	 * Kept across attempts and thrown by createTypedInstance when no combination yields an
	 * instance.
	 */
	private CGAException.TypeMismatch lastTypeMismatch;
	/**
	 * When false, the search stops at the first working instance; when true, it visits every
	 * combination and also narrows Param sets from successful instances.
	 */
	private final boolean createAll;

	private CGATypeInference(final Definition def, final boolean createAll) {
		this.def = def;
		this.signature = new StringBuilder(String.valueOf(def.getName())).append(':').append(
				def.isRule() ? CGAType.SHAPE.getChar() : CGAType.UNKNOWN.getChar()).append(';').append(TextUtilities.repeat(ORDERED_TYPE_GUESS[0].getChar(), def.getParamCount())).toString().toCharArray();
		// For a two-parameter non-rule definition, the buffer holds the name, ':', the UNKNOWN
		// char, ';' and two FLOAT chars, so argOff points at the first FLOAT char.
		this.argOff = signature.length - def.getParamCount();
		this.createAll = createAll;
	}

	public void createTypedInstance() throws CGAException {
		// special case first
		if (def.getParamCount() == 0) {
			def.getTypedInstance(Signature.forString(new String(signature)));
		} else {
			// recursive guessing over all parameter type combinations
			try {
				// One Param per parameter must exist before the recursion, which indexes params by
				// parameter position.
				for (int iParam = 0; iParam < def.getParamCount(); iParam++) {
					params.add(new Param());
				}
				recursiveTypeIteration(0);
				if (!def.hasInstances()) { throw lastTypeMismatch; } // nothing found - throw last exception
			} catch (FallBack e) {
				// Each FallBack names a parameter below the level that throws it and is caught at
				// that level, so none reaches this point.
				assert (false);
			}
		}
	}

	private void createTypedInstanceAndAddUsedParamTypes() throws CGAException {
		try {
			final Signature newDefSig = Signature.forString(new String(signature));
			final DefinitionInstance newInst = def.getTypedInstance(newDefSig);
			if (createAll) {
				for (final FormalParameter fp : newInst.getParams()) {
					params.get(fp.index).addFormalParameter(fp);
				}
			}
		} catch (final CGAException.TypeMismatch e) {
			if (!createAll && def.hasInstances()) { // stop iteration once def has a working instance
				return;
			}
			// This narrowing is what lets the search leave the initial FLOAT guess: the mismatch
			// reports which types each used parameter allows.
			for (final FormalParameter fp : e.params) {
				params.get(fp.index).addFormalParameter(fp);
			}
			// priorize reduces the previous and the new mismatch to a single one.
			lastTypeMismatch = CGAException.priorize(def.getCGAEnvironment(), lastTypeMismatch, e);
		}
	}

	/**
	 * Unwinds the recursion to the level of parameter iUsedParam so that level can try its next
	 * type; levels in between rethrow it.
	 */
	private class FallBack extends Throwable {
		private static final long serialVersionUID = 8110997432435859677L;
		final int iUsedParam;

		public FallBack(final int iUsedParam) {
			super();
			this.iUsedParam = iUsedParam;
		}
	}

	private void recursiveTypeIteration(final int iParam) throws CGAException, FallBack {
		final Param p = params.get(iParam);
		// possibleTypes is re-read on each pass, so a type added by narrowing during deeper calls
		// is still tried here if it comes later in ORDERED_TYPE_GUESS.
		for (int guessIndex = 0; guessIndex < ORDERED_TYPE_GUESS.length; guessIndex++) {
			if (p.possibleTypes.contains(ORDERED_TYPE_GUESS[guessIndex])) {
				signature[argOff + iParam] = ORDERED_TYPE_GUESS[guessIndex].getChar();
				if (iParam + 1 < params.size()) {
					try {
						recursiveTypeIteration(iParam + 1);
						if (!createAll && def.hasInstances()) {
							// stop iteration once def has a working instance
							return;
						}
					} catch (final FallBack e) {
						// A FallBack aimed at this level is consumed and the loop goes on to the
						// next type.
						if (e.iUsedParam != iParam) {
							throw e;
						}
					}
				} else {
					createTypedInstanceAndAddUsedParamTypes();
					if (!createAll && def.hasInstances()) {
						// stop iteration once def has a working instance
						return;
					}
					// roll back to the first earlier parameter whose current type is no longer possible
					for (int i = 0; i < iParam; i++) {
						// Example: with two parameters, if the attempt narrowed parameter 0 from
						// {FLOAT} to {STR} while it holds FLOAT, FallBack(0) returns to level 0,
						// which then tries STR.
						final Param p2 = params.get(i);
						final char currentCharType = signature[argOff + i];
						final CGAType currentType = CGAType.valueOf(currentCharType);
						if (!p2.possibleTypes.contains(currentType)) {
							throw new FallBack(i);
						}
					}
				}
			}
		}

	}

	private static class Param {

		public final EnumSet<CGAType> possibleTypes = EnumSet.noneOf(CGAType.class);
		private boolean used;

		public Param() {
			// Before any report only the first guess is allowed, so the first attempt uses it for
			// every parameter.
			possibleTypes.add(ORDERED_TYPE_GUESS[0]);
			used = false;
		}

		/**
		 * Unused formal parameters are skipped; the first used one replaces the initial set, and
		 * each later one intersects with it, so after that the set can only shrink.
		 */
		public void addFormalParameter(FormalParameter fp) {
			if (!fp.isUsed()) { return; } // ignore unused formal parameters
			assert (!fp.getPossibleTypes().isEmpty());
			if (!used) {
				possibleTypes.clear();
				possibleTypes.addAll(fp.getPossibleTypes());
				used = true;
			} else {
				possibleTypes.retainAll(fp.getPossibleTypes());
			}
			assert (!possibleTypes.isEmpty());
		}

		@Override
		public String toString() {
			if (!used) { return "unused"; }
			// Prints *all* when the set has as many members as VALUE_TYPES.
			if (possibleTypes.size() == ITypedNode.VALUE_TYPES.size()) { return "*all*"; }
			return possibleTypes.toString();
		}

	}

}
