/*
 * Holds, for each parameter, an optional sorted set of allowed string values and a default value
 * string, in two parallel arrays of equal length. Both set and add take the default from the first
 * value. For set this is the sorted set's smallest element, and for add it is the first array
 * entry as given.
 */
package com.esri.lang.cga.ast;

import java.util.SortedSet;

import org.corebounce.util.ArrayUtilities;

public class Constraints {

	/**
	 * Shared zero-parameter instance; get on it throws for any index.
	 */
	public static final Constraints EMPTY = new Constraints();

	private SortedSet<String>[] constraints;
	private String[] defaultValues;

	public Constraints() {
		this(0);
	}

	public Constraints(int numParams) {
		// Slots start null, meaning no constraint and no default for that parameter.
		constraints = new SortedSet[numParams];
		defaultValues = new String[numParams];
	}

	public SortedSet<String> get(int index) {
		return constraints[index];
	}

	public int size() {
		return constraints.length;
	}

	public void set(int index, SortedSet<String> values) {
		constraints[index] = values;
		// An empty set clears the default; for example {"b","a"} gives default "a".
		defaultValues[index] = values.isEmpty() ? null : values.first();
	}

	public void add(String[] values) {
		if (values == null) {
			// A null array still appends one slot to each array, with null constraint and default,
			// so both stay aligned by parameter index.
			defaultValues = ArrayUtilities.append(defaultValues, (String) null);
			constraints = ArrayUtilities.append(constraints, (SortedSet) null);
		} else {
			defaultValues = ArrayUtilities.append(defaultValues, values.length > 0 ? values[0] : null);
			constraints = ArrayUtilities.append(constraints, ArrayUtilities.toSortedSet(values));
		}
	}

	public String getDefaultValueString(int paramIndex) {
		return defaultValues[paramIndex];
	}

	public void setDefaultValueString(int paramIndex, String value) {
		defaultValues[paramIndex] = value;
	}

}
