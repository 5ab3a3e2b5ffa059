/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.util;

public interface IRegion {
	int getStart();

	int getLength();
}
