/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.io;

import java.util.Base64;

public class Base64Decoder {
	private final String text;

	public Base64Decoder(String text) {
		this.text = text;
	}

	/** Line breaks in the text are ignored. */
	public byte[] toByteArray() {
		return Base64.getMimeDecoder().decode(text);
	}
}
