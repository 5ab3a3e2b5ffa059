/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.collections;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/** A set that compares its elements by identity. */
public class IdentityHashSet<T> extends AbstractSet<T> {
	private final Set<T> set = Collections.newSetFromMap(new java.util.IdentityHashMap<T, Boolean>());

	@Override
	public boolean add(T e) {
		return set.add(e);
	}

	@Override
	public Iterator<T> iterator() {
		return set.iterator();
	}

	@Override
	public int size() {
		return set.size();
	}
}
