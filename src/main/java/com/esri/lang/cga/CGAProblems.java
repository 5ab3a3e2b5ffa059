/*
 * Collects reported problems in one synchronized hash set per CGAProblem.Level, indexed by the
 * level's ordinal. Because they are sets, a problem equal to one already held is not stored again,
 * and clear empties every level.
 */
package com.esri.lang.cga;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.util.TextUtilities;

public class CGAProblems {
	
	private final Set<CGAProblem>[] problems = allocCGAProblems();

	@SuppressWarnings("unchecked")
	private static Set<CGAProblem>[] allocCGAProblems() {
		// Java cannot create a generic array directly, so an untyped array is cast. It has one
		// slot per level.
		Set<CGAProblem>[] probs = (Set<CGAProblem>[]) new Set<?>[CGAProblem.Level.values().length];
		for (int i=0; i<probs.length; i++) {
			probs[i] = Collections.synchronizedSet(new HashSet<CGAProblem>());
		}
		return probs;
	}

	public void add(final CGAProblem problem) {
		this.problems[problem.getLevel().ordinal()].add(problem);
	}
	
	public void clear() {
		for (Set<CGAProblem> p : this.problems) p.clear();
	}
	
	public boolean has(final EnumSet<CGAProblem.Level> severities) {
		for (CGAProblem.Level s : severities) {
			// True as soon as any requested level holds a problem; an empty severity set gives
			// false.
			if (!this.problems[s.ordinal()].isEmpty()) return true;
		}
		return false;
	}
	
	public Collection<CGAProblem> getAll(final EnumSet<CGAProblem.Level> severities) {
		if (severities.size() == 1) {
			// A single level returns its stored set itself, so later add or clear calls show
			// through it. Several levels are copied into a new list.
			return this.problems[severities.iterator().next().ordinal()];
		} else {
			ArrayList<CGAProblem> allProblems = new ArrayList<CGAProblem>();
			for (CGAProblem.Level s : severities) {
				CollectionUtilities.addAll(allProblems, this.problems[s.ordinal()]);
			}
			return allProblems;
		}
	}
	
	public String toString() {
		return TextUtilities.toString(this.problems);
	}
	
	
}
