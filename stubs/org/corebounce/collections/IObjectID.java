/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.collections;

public interface IObjectID {
	long getObjectID();
}
