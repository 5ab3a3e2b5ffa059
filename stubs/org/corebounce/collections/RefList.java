/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.collections;

import java.lang.reflect.Array;
import java.util.Arrays;

/** A list over an array whose runtime component type is fixed at construction. */
public class RefList<T> {
	private T[] array;
	private int size;

	@SuppressWarnings("unchecked")
	public RefList(Class<?> componentType) {
		array = (T[]) Array.newInstance(componentType, 4);
	}

	/** A one-element list; the component type is the element's class. */
	@SuppressWarnings("unchecked")
	public RefList(T element) {
		array = (T[]) Array.newInstance(element == null ? Object.class : element.getClass(), 1);
		array[0] = element;
		size = 1;
	}

	public int size() {
		return size;
	}

	public T get(int index) {
		if (index >= size) throw new IndexOutOfBoundsException(index + " >= " + size);
		return array[index];
	}

	public void add(T element) {
		set(size, element);
	}

	/** Grows the list with nulls when index is at or past the end. */
	public void set(int index, T element) {
		if (index >= array.length) array = Arrays.copyOf(array, Math.max(index + 1, array.length * 2));
		array[index] = element;
		if (index >= size) size = index + 1;
	}

	public boolean contains(Object o) {
		for (int i = 0; i < size; i++)
			if (o == null ? array[i] == null : o.equals(array[i])) return true;
		return false;
	}

	/** The backing array; only the first size() entries are valid. */
	public T[] _getArray() {
		return array;
	}
}
