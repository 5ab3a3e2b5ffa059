/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.rcp;

/** Marks a class that has a single shared instance. */
public interface ISingleton {
}
