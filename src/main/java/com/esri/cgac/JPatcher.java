/*
 * Copies a Java source text while adding @ParamName("name") before each String, double or boolean
 * parameter that lacks one. Characters are echoed into a buffer as they are read, and edits
 * rewrite the buffer's tail. Reading past the end throws EOFException, which generate catches to
 * write the whole result, so output appears only once the full input is consumed.
 */
package com.esri.cgac;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import org.corebounce.io.XFile;

public class JPatcher {

	private final String src;
	private final StringBuilder out = new StringBuilder();
	private int pos;
	private OutputStream dst;

	public JPatcher(XFile src, XFile dst) throws IOException {
		this.src = new String(src.readFully());
		this.dst = dst.getOutputStream();
	}

	public void generate() throws IOException {
		try {

			// Each pass jumps to the next '(' and treats what follows as a parameter list, so
			// every parenthesis is scanned, not just method headers.
			methods: while (true) {
				parOpen();

				// walk the parameter list
				params: while (true) {
					ws();
					switch (src.charAt(pos)) {
					case '{':

						// body reached, look for the next parameter list
						continue methods;
					case '@':
						read();

						String id = id();
						parClose();

						if ("ParamName".equals(id)) {
							// already annotated, skip the parameter
							if (parCloseOrSeq()) {
								break params;
							}
							continue;
						}
						break;
					default:
						break;
					}

					ws();
					int s = pos;
					String type = id();
					ws();
					String var = id();

					if (("String".equals(type) || "double".equals(type)
							|| "boolean".equals(type)) && !var.isEmpty()) {
						// Drops the type and name echoed from s to pos and writes them back
						// annotated, e.g. "double h" becomes "@ParamName("h") double h".
						out.setLength(out.length() - (pos - s));
						out.append("@ParamName(\"");
						out.append(var);
						out.append("\")");
						out.append(' ');
						out.append(type);
						out.append(' ');
						out.append(var);
					}

					if (parCloseOrSeq()) {
						break;
					}
				}
			}
		} catch (EOFException x) {
			dst.write(out.toString().getBytes());
			dst.close();
		}
	}

	private String id() throws IOException {
		StringBuilder res = new StringBuilder();
		while (Character.isJavaIdentifierPart(read())) {
			res.append(src.charAt(pos - 1));
		}
		unread();
		return res.toString();
	}

	private void ws() throws IOException {
		while (Character.isWhitespace(read()))
			;
		unread();
	}

	private void parOpen() throws IOException {
		while (read() != '(')
			;
	}

	private void parClose() throws IOException {
		while (read() != ')')
			;
	}

	private boolean parCloseOrSeq() throws IOException {
		while (true) {
			int c = read();
			if (c == ')') {
				return true;
			} else if (c == ',') {
				return false;
			}
		}
	}

	private int read() throws IOException {
		if (pos >= src.length()) {
			throw new EOFException();
		}
		char c = src.charAt(pos++);
		out.append(c);
		return c;
	}

	/**
	 * Only valid right after a read; it keeps the buffer equal to what was consumed.
	 */
	private void unread() {
		--pos;
		out.setLength(out.length() - 1);
	}

}
