/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.util;

import java.util.concurrent.atomic.AtomicLong;

public final class ClassUtilities {
	public static final Class<?> CLS_void = void.class;
	public static final Class<?> CLS_int = int.class;
	public static final Class<?> CLS_boolean = boolean.class;
	public static final Class<?> CLS_double = double.class;
	public static final Class<?> CLS_String = String.class;
	public static final Class<?> CLS_Object = Object.class;
	public static final Class<?> CLS_Enum = Enum.class;

	/** Shared empty arrays; callers compare EMPTY_StringA by identity. */
	public static final String[] EMPTY_StringA = new String[0];
	public static final char[] EMPTY_charA = new char[0];
	public static final boolean[] EMPTY_booleanA = new boolean[0];
	public static final double[] EMPTY_doubleA = new double[0];

	private static final AtomicLong objectIDs = new AtomicLong();

	private ClassUtilities() {
	}

	public static boolean isBoolean(Class<?> cls) {
		return cls == boolean.class || cls == Boolean.class;
	}

	/** Whether cls is a primitive or boxed float or double. */
	public static boolean isFloat(Class<?> cls) {
		return cls == double.class || cls == Double.class || cls == float.class || cls == Float.class;
	}

	/** A new id on every call, unique within this run. */
	public static long getNewObjectID() {
		return objectIDs.incrementAndGet();
	}
}
