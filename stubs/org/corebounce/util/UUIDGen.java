/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.util;

import java.util.UUID;

public final class UUIDGen {
	private UUIDGen() {
	}

	public static UUID newUUID() {
		return UUID.randomUUID();
	}
}
