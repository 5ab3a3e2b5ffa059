/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.collections;

import java.util.TreeMap;

public class SortedLongMap<T> {
	private final TreeMap<Long, T> map = new TreeMap<Long, T>();

	public T get(long key) {
		return map.get(key);
	}

	public void put(long key, T value) {
		map.put(key, value);
	}
}
