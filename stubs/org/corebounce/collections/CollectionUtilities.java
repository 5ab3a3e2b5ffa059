/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.collections;

import java.util.Collection;
import java.util.EnumSet;

public final class CollectionUtilities {
	private CollectionUtilities() {
	}

	public static <T> void addAll(Collection<? super T> c, T[] a) {
		for (T t : a) c.add(t);
	}

	public static <T> void addAll(Collection<? super T> c, Iterable<? extends T> it) {
		for (T t : it) c.add(t);
	}

	/** Adds t unless an equal element is already there. */
	public static <T> boolean addIfUnique(Collection<? super T> c, T t) {
		return !c.contains(t) && c.add(t);
	}

	/** A new set holding the elements of set plus e; set itself is left unchanged. */
	public static <E extends Enum<E>> EnumSet<E> cat(EnumSet<E> set, E e) {
		EnumSet<E> result = EnumSet.copyOf(set);
		result.add(e);
		return result;
	}
}
