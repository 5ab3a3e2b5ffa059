/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.util;

import java.lang.reflect.Array;
import java.util.BitSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;

public final class TextUtilities {
	private TextUtilities() {
	}

	/** Arrays and iterables as "[a, b]", paths with '/' separators, anything else by String.valueOf. */
	public static String toString(Object o) {
		if (o instanceof IPath) return ((IPath) o).toString();
		if (o != null && (o.getClass().isArray() || o instanceof Iterable)) return toString("[", ", ", "]", o);
		return String.valueOf(o);
	}

	public static String toString(String pre, String sep, String post, Object o) {
		return toString(pre, sep, post, o, 0);
	}

	/** The elements of an array or iterable from index from on, each by toString(Object). */
	public static String toString(String pre, String sep, String post, Object o, int from) {
		StringBuilder b = new StringBuilder(pre);
		int i = 0;
		if (o instanceof Iterable) {
			for (Object e : (Iterable<?>) o) {
				if (i >= from) b.append(i > from ? sep : "").append(toString(e));
				i++;
			}
		} else if (o != null && o.getClass().isArray()) {
			for (i = from; i < Array.getLength(o); i++)
				b.append(i > from ? sep : "").append(toString(Array.get(o, i)));
		} else {
			b.append(toString(o));
		}
		return b.append(post).toString();
	}

	/** Splits at every occurrence of sep, like String.split: trailing empty pieces are dropped. */
	public static String[] split(String s, char sep) {
		return s.split(Pattern.quote(String.valueOf(sep)));
	}

	public static int count(String s, char c) {
		int n = 0;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == c) n++;
		return n;
	}

	/** The class name without its package and enclosing classes. */
	public static String getShortName(Class<?> cls) {
		String name = cls.getName();
		return name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('$')) + 1);
	}

	/** Replaces characters that cannot be part of a Java identifier by '_', keeping '.'. */
	public static String cleanForId(String s) {
		StringBuilder b = new StringBuilder(s.length() + 1);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			b.append(c == '.' || Character.isJavaIdentifierPart(c) ? c : '_');
		}
		if (b.length() == 0 || !Character.isJavaIdentifierStart(b.charAt(0))) b.insert(0, '_');
		return b.toString();
	}

	/** The last segment of a path with '/' or the platform separator. */
	public static String getFileName(String path) {
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf(java.io.File.separatorChar)) + 1);
	}

	/** The name up to its last '.', or the whole name if it has none. */
	public static String getFileNameWithoutExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/** Whether name ends with '.' and ext, ignoring case. */
	public static boolean hasFileExtension(String name, String ext) {
		int start = name.length() - ext.length();
		return start > 0 && name.charAt(start - 1) == '.' && name.regionMatches(true, start, ext, 0, ext.length());
	}

	public static String repeat(String s, int n) {
		return s.repeat(n);
	}

	/**
	 * Undoes the escapes of a double-quoted Java source string: \b \t \n \f \r \" \' \\, octal
	 * escapes and unicode escapes. An unknown escape is kept as written.
	 */
	public static String unescapeAsSourceString(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\' || i + 1 == s.length()) {
				b.append(c);
				continue;
			}
			char e = s.charAt(++i);
			switch (e) {
			case 'b': b.append('\b'); break;
			case 't': b.append('\t'); break;
			case 'n': b.append('\n'); break;
			case 'f': b.append('\f'); break;
			case 'r': b.append('\r'); break;
			case '"': case '\'': case '\\': b.append(e); break;
			case 'u': {
				int j = i;
				while (j < s.length() && s.charAt(j) == 'u') j++;
				if (j + 4 <= s.length() && s.substring(j, j + 4).matches("[0-9a-fA-F]{4}")) {
					b.append((char) Integer.parseInt(s.substring(j, j + 4), 16));
					i = j + 3;
				} else {
					b.append('\\').append(e);
				}
				break;
			}
			default:
				if (e >= '0' && e <= '7') {
					int end = Math.min(s.length(), i + (e <= '3' ? 3 : 2));
					int j = i;
					while (j < end && s.charAt(j) >= '0' && s.charAt(j) <= '7') j++;
					b.append((char) Integer.parseInt(s.substring(i, j), 8));
					i = j - 1;
				} else {
					b.append('\\').append(e);
				}
			}
		}
		return b.toString();
	}

	/** Whether s parses as a double. */
	public static boolean isNumber(String s) {
		try {
			Double.parseDouble(s);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	public static String intern(String s) {
		return s.intern();
	}

	/**
	 * A name not in taken: name itself if it is free and tryPlain is set, otherwise name followed
	 * by the first number from 1 on that gives a free name. The set is not changed.
	 */
	public static String makeUniqueByNumber(String name, Set<String> taken, boolean tryPlain) {
		if (tryPlain && !taken.contains(name)) return name;
		for (int i = 1;; i++)
			if (!taken.contains(name + i)) return name + i;
	}

	/** A new set holding the characters of chars. */
	public static BitSet bitSet(String chars) {
		BitSet result = new BitSet();
		for (int i = 0; i < chars.length(); i++) result.set(chars.charAt(i));
		return result;
	}

	/** Two lower-case hex digits. */
	public static String byteToHex(byte b) {
		return String.format("%02x", b & 0xFF);
	}
}
