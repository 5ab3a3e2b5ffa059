/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.collections;

public class IdentityHashMap<K, V> extends java.util.IdentityHashMap<K, V> {
	private static final long serialVersionUID = 1L;
}
