/*
 * Holds the per-class state used while generating bytecode for a rule set. It pairs the backend
 * and options with the target ClassInfo, caches the builtins and rule-set types and a snapshot of
 * the environment's styles. It also keeps per-kind counters. getBestReferentForStyle picks, for
 * one style index, which definition a call should bind to.
 */
package com.esri.lang.cga.backend;

import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.OpOrCallReference;
import com.esri.lang.cga.ast.Reference;
import com.esri.lang.cga.ast.Style;

import java.util.HashMap;
import java.util.Map;

import org.corebounce.bytecode.ClassInfo;
import org.corebounce.bytecode.JType;

final public class ByteCodeContext {

	public final ByteCodeBackend b;
	public final CompilerOptions opts;
	public final ClassInfo ci;
	public final Map<String, Integer> imp2idx = new HashMap<String, Integer>();
	public int impIdx;
	public final JType builtins;
	public final JType ruleset;
	public final Style[] styles;
	public boolean genCachedAttrLookups;

	/**
	 * One slot per Counter constant, indexed by ordinal.
	 */
	private final int[] counters = new int[Counter.values().length];

	public ByteCodeContext(final CGAFunctionEnvironment env, final ByteCodeBackend backend, final CompilerOptions opts, final ClassInfo ci) {
		this.b = backend;
		this.opts = opts;
		this.ci = ci;
		this.builtins = JType.get(backend.builtins);
		this.ruleset = ci.getType();
		this.styles = env.getStyles(true);
	}

	/**
	 * Returns the value before incrementing, so the first call for a counter yields 0, the next 1.
	 */
	public int inc(final Counter type) {
		final int ct = counters[type.ordinal()];
		counters[type.ordinal()]++;
		return ct;
	}

	/**
	 * si indexes both the styles array and the referents. If no referent has a style at level
	 * above 0 that is the same as or a parent of styles[si], the first referent is returned.
	 */
	DefinitionInstance<?> getBestReferentForStyle(final int si, final OpOrCallReference<?> node) {
		final int size = node.numReferents();

		DefinitionInstance<?> ref = node.getFirstReferent();
		int bestLevel = 0;

		// With size 3 and si 1 the referents are visited at 1, 2, 0; a strict greater-than keeps
		// the earliest visited referent on equal levels.
		for (int i = 0; i < size; i++) {
			// start at the style's index and wrap around
			final DefinitionInstance<?> r = node.getReferent((i + si) % size);

			// only update for an explicit style-match and higher style-level
			if (validRefForStyle(r, node, this.styles[si]) && r.getStyle().getLevel() > bestLevel) {
				ref = r;
				bestLevel = r.getStyle().getLevel();
			}
		}
		return ref;
	}

	private static boolean validRefForStyle(DefinitionInstance<?> r, Reference<?> node, Style s) {
		if (r == null) return false;
		return (r.getStyle().sameOrParentOf(s));
	}
}
