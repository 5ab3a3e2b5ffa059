/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.io;

import java.net.URLConnection;

public final class MIME {
	private MIME() {
	}

	/** The content types known for an extension such as ".png"; empty if none. */
	public static String[] getContentTypesFor(String extension) {
		String type = URLConnection.getFileNameMap().getContentTypeFor("x" + extension);
		return type == null ? new String[0] : new String[] {type};
	}
}
