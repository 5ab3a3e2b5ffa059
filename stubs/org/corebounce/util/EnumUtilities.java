/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.util;

public final class EnumUtilities {
	private EnumUtilities() {
	}

	/** The constant names in ordinal order. */
	public static String[] toStringArray(Class<?> cls) {
		Object[] constants = cls.getEnumConstants();
		String[] result = new String[constants.length];
		for (int i = 0; i < constants.length; i++) result[i] = ((Enum<?>) constants[i]).name();
		return result;
	}

	/** The constant with the given name, or null if cls has none (or is not an enum). */
	public static Enum<?> valueOf(Class<?> cls, String name) {
		Object[] constants = cls.getEnumConstants();
		if (constants != null)
			for (Object c : constants)
				if (((Enum<?>) c).name().equals(name)) return (Enum<?>) c;
		return null;
	}
}
