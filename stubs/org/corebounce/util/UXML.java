/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.util;

public final class UXML {
	/** Escapes text for XML content and attribute values. */
	public static final Translator trans = new Translator();

	private UXML() {
	}

	public static final class Translator {
		private Translator() {
		}

		public String getNative(String s) {
			StringBuilder b = new StringBuilder(s.length());
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&apos;"); break;
				default: b.append(c);
				}
			}
			return b.toString();
		}
	}
}
