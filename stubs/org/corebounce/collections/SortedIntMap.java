/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.collections;

import java.util.TreeMap;

public class SortedIntMap<T> {
	private final TreeMap<Integer, T> map;

	public SortedIntMap() {
		map = new TreeMap<Integer, T>();
	}

	public SortedIntMap(SortedIntMap<? extends T> other) {
		map = new TreeMap<Integer, T>(other.map);
	}

	public T get(int key) {
		return map.get(key);
	}

	public void put(int key, T value) {
		map.put(key, value);
	}

	public int size() {
		return map.size();
	}

	/** The values in ascending key order. */
	public T[] values(T[] a) {
		return map.values().toArray(a);
	}
}
