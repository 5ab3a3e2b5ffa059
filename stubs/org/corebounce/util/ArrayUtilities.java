/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

/** Every array returned has the runtime component type of the array passed in. */
public final class ArrayUtilities {
	private ArrayUtilities() {
	}

	public static <T> T[] append(T[] a, T e) {
		T[] result = Arrays.copyOf(a, a.length + 1);
		result[a.length] = e;
		return result;
	}

	public static <T> T[] prepend(T e, T[] a) {
		T[] result = Arrays.copyOf(a, a.length + 1);
		System.arraycopy(a, 0, result, 1, a.length);
		result[0] = e;
		return result;
	}

	public static <T> T[] remove(T[] a, int index) {
		T[] result = Arrays.copyOf(a, a.length - 1);
		System.arraycopy(a, index + 1, result, index, a.length - index - 1);
		return result;
	}

	/** Removes the first element equal to e; a itself if there is none. */
	public static <T> T[] remove(T[] a, T e) {
		for (int i = 0; i < a.length; i++)
			if (Objects.equals(a[i], e)) return remove(a, i);
		return a;
	}

	public static <T> T[] dropLast(int n, T[] a) {
		return Arrays.copyOf(a, a.length - n);
	}

	public static boolean containsEquals(Object[] a, Object o) {
		for (Object e : a)
			if (Objects.equals(e, o)) return true;
		return false;
	}

	public static <T> SortedSet<T> toSortedSet(T[] a) {
		return new TreeSet<T>(Arrays.asList(a));
	}

	/** Rotates a[from..to) in place by the given distance toward the end: {a,b,c} by 1 gives {c,a,b}. */
	public static void rotateArrayRange(Object[] a, int from, int to, int by) {
		Collections.rotate(Arrays.asList(a).subList(from, to), by);
	}

	/**
	 * The cartesian product of the rows, one element from each row, the last row varying fastest.
	 * Each combination is a new array of the rows' component type.
	 */
	public static <T> Iterable<T[]> permutations(final T[][] rows) {
		final Class<?> type = rows.getClass().getComponentType().getComponentType();
		return new Iterable<T[]>() {
			@Override
			public Iterator<T[]> iterator() {
				return new Iterator<T[]>() {
					private final int[] idx = new int[rows.length];
					private boolean more = !Arrays.stream(rows).anyMatch(r -> r.length == 0);

					@Override
					public boolean hasNext() {
						return more;
					}

					@Override
					@SuppressWarnings("unchecked")
					public T[] next() {
						if (!more) throw new NoSuchElementException();
						T[] result = (T[]) Array.newInstance(type, rows.length);
						for (int i = 0; i < rows.length; i++) result[i] = rows[i][idx[i]];
						int i = rows.length - 1;
						while (i >= 0 && ++idx[i] == rows[i].length) idx[i--] = 0;
						more = i >= 0;
						return result;
					}
				};
			}
		};
	}
}
