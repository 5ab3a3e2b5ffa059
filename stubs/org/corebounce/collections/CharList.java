/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.collections;

import java.util.Arrays;

public class CharList {
	private char[] array;
	private int size;

	public CharList(int capacity) {
		array = new char[Math.max(capacity, 1)];
	}

	public void add(char c) {
		ensure(size + 1);
		array[size++] = c;
	}

	public void add(String s) {
		ensure(size + s.length());
		s.getChars(0, s.length(), array, size);
		size += s.length();
	}

	public void clear() {
		size = 0;
	}

	/** The backing array; only the first size entries are valid. */
	public char[] _getArray() {
		return array;
	}

	@Override
	public String toString() {
		return new String(array, 0, size);
	}

	private void ensure(int n) {
		if (n > array.length) array = Arrays.copyOf(array, Math.max(n, array.length * 2));
	}
}
