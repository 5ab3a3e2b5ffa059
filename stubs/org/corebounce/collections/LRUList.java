/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.collections;

import java.util.ArrayList;
import java.util.Objects;

/** Most recently used first, at most capacity items; items compare by content (arrays too). */
public class LRUList<T> {
	private final int capacity;
	private final ArrayList<T> items = new ArrayList<T>();

	public LRUList(int capacity) {
		this.capacity = capacity;
	}

	public int size() {
		return items.size();
	}

	public T get(int index) {
		return items.get(index);
	}

	/** Moves an equal item to the head, or inserts the item there and drops the least recent. */
	public void used(T item) {
		for (int i = 0; i < items.size(); i++) {
			if (Objects.deepEquals(items.get(i), item)) {
				items.add(0, items.remove(i));
				return;
			}
		}
		items.add(0, item);
		while (items.size() > capacity) items.remove(items.size() - 1);
	}
}
