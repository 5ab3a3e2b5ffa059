/*
 * Generates C++ interface text for the methods declared on a Java builtins class, mapping Java
 * types to C++ types and to stack push and pop expressions. Generating prototypes also collects
 * state: each toCPPProto call records the method's bytecode descriptor and assigns it a unique
 * enum constant in m2enum and enum2m. Through toCPPType, the same call registers declarations for
 * any enum types it touches. The ordered getters therefore see complete data only after
 * getDeclaredMethodsOrdered has run. Sorting by generated text gives output independent of
 * reflection order.
 */
package com.esri.cgac;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

import org.corebounce.bytecode.JType;
import org.corebounce.bytecode.util.ByteCodeUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.EnumUtilities;
import org.corebounce.util.TextUtilities;

public class CPPIfGenerator {

	protected static final String 
			CCHAR = "const char",
			CCHAR_PTR = CCHAR + " *";

	/**
	 * Maps each enum class met in a signature to its C++ namespace-and-enum declaration; filled
	 * lazily by getEnum.
	 */
	protected final Map<Class<Enum<?>>, String> enums = new HashMap<Class<Enum<?>>, String>();
	/**
	 * Method to its unique enum constant; enum2m is the reverse map and supplies the taken names
	 * when a new constant must be made unique.
	 */
	protected final Map<Method, String> m2enum = new LinkedHashMap<Method, String>();
	/**
	 * Method to its JVM bytecode method descriptor, built from the return and parameter types.
	 */
	protected final Map<Method, String> m2sig = new HashMap<Method, String>();
	protected final Map<String, Method> enum2m = new HashMap<String, Method>();

	protected final Class<?> builtins;
	protected final File dir;

	public CPPIfGenerator(final Class<?> builtins, final File dir)
			throws ClassNotFoundException {
		this.builtins = builtins;
		this.dir = dir;
	}

	/**
	 * Sorts methods by their C++ prototype; calling toCPPProto here also fills m2sig, m2enum,
	 * enum2m and enums. Two methods yielding identical prototype text keep only the later one in
	 * the array, though both stay registered.
	 */
	protected Method[] getDeclaredMethodsOrdered()
			throws ClassNotFoundException {
		SortedMap<String, Method> p2m = new TreeMap<String, Method>();
		for (final Method m : builtins.getDeclaredMethods()) {
			p2m.put(toCPPProto(m), m);
		}
		Method[] m = new Method[p2m.size()];
		return p2m.values().toArray(m);
	}

	/**
	 * Sorts by the declaration string, which starts with "namespace " plus the simple name, so the
	 * order follows simple names; identical declarations collapse into one entry.
	 */
	protected ArrayList<Entry<Class<Enum<?>>, String>> getEnumsOrdered() {
		SortedMap<String, Entry<Class<Enum<?>>, String>> n2etnry = new TreeMap<String, Entry<Class<Enum<?>>, String>>();
		for (final Entry<Class<Enum<?>>, String> e2n : enums.entrySet()) {
			n2etnry.put(e2n.getValue(), e2n);
		}
		final ArrayList<Entry<Class<Enum<?>>, String>> list = new ArrayList<Entry<Class<Enum<?>>, String>>(n2etnry.size());
		for (final Entry<Class<Enum<?>>, String> e : n2etnry.values())
			list.add(e);
		return list;
	}

	/**
	 * Sorted by constant name; constants are unique, so no entry is lost.
	 */
	protected ArrayList<Entry<Method, String>> getM2EnumOrdered() {
		SortedMap<String, Entry<Method, String>> m2enum = new TreeMap<String, Entry<Method, String>>();
		for (final Entry<Method, String> e : this.m2enum.entrySet()) {
			m2enum.put(e.getValue(), e);
		}
		final ArrayList<Entry<Method, String>> m2enumOrdered = new ArrayList<Entry<Method, String>>(m2enum.size());
		for (final Entry<Method, String> e : m2enum.values())
			m2enumOrdered.add(e);
		return m2enumOrdered;
	}

	/**
	 * Returns a declaration such as "int32_t foo(double p1, bool p2);"; throws
	 * TypeNotPresentException for any type toCPPType cannot map.
	 */
	protected String toCPPProto(final Method m) throws ClassNotFoundException {
		final StringBuilder buf = new StringBuilder();
		// return type
		buf.append(toCPPType(m.getReturnType())).append(' ');
		// name
		buf.append(toCPPName(m.getName())).append('(');
		// parameters
		final Class<?>[] paramTypes = m.getParameterTypes();
		final JType[] jparamTypes = new JType[paramTypes.length];
		for (int i = 0; i < paramTypes.length; i++) {
			if (i > 0)
				buf.append(", ");
			buf.append(toCPPType(paramTypes[i])).append(' ');
			buf.append(getParamName(m, i));
			jparamTypes[i] = JType.get(paramTypes[i]);
		}
		buf.append(");");

		// bytecode method descriptor of the method
		m2sig.put(m, ByteCodeUtilities.methodDescriptorStr(
				JType.get(m.getReturnType()), jparamTypes));

		// get a unique enum constant for each method
		String constName = TextUtilities.makeUniqueByNumber(
				toConst(m.getName()), enum2m.keySet(), true);
		m2enum.put(m, constName);
		enum2m.put(constName, m);

		return buf.toString();
	}

	/**
	 * Like toCPPProto but puts prefix before the name, omits the trailing semicolon and registers
	 * nothing in the maps.
	 */
	protected String toCPPNameSig(final Method m, final String prefix)
			throws ClassNotFoundException {
		final StringBuilder buf = new StringBuilder();
		// return type
		buf.append(toCPPType(m.getReturnType())).append(' ');
		buf.append(prefix).append(toCPPName(m.getName())).append('(');
		// parameters
		final Class<?>[] paramTypes = m.getParameterTypes();
		final String[] typeNames = new String[paramTypes.length];
		for (int i = 0; i < paramTypes.length; i++) {
			if (i > 0)
				buf.append(", ");
			buf.append(toCPPType(paramTypes[i])).append(' ');
			buf.append(getParamName(m, i));
			typeNames[i] = paramTypes[i].getName();
		}
		buf.append(")");
		return buf.toString();
	}

	/**
	 * Names parameters by 1-based position, so index 0 gives "p1"; the method argument does not
	 * affect the result.
	 */
	protected static String getParamName(final Method m, final int i)
			throws ClassNotFoundException {
		return "p" + (i + 1);
	}

	protected static String toCPPName(String str) {
		// "bool" is a C++ keyword, so it and "NIL" get a leading underscore.
		if (str.equals("bool"))
			str = "_bool";
		if (str.equals("NIL"))
			str = "_NIL";
		// replace $ from inner classes
		return str.replace('$', '_');
	}

	/**
	 * Enum is tested before isSpecialType, so an enum whose name ends in a special suffix still
	 * maps to its GC enum type.
	 */
	protected String toCPPType(final Class<?> cls) {
		if (ClassUtilities.CLS_void == cls) {
			return "void";
		} else if (ClassUtilities.CLS_int == cls) {
			return "int32_t";
		} else if (ClassUtilities.CLS_boolean == cls) {
			return "bool";
		} else if (ClassUtilities.CLS_double == cls) {
			return "double";
		} else if (ClassUtilities.CLS_String == cls) {
			return "boost::shared_ptr<std::wstring>";
		} else if (Enum.class.isAssignableFrom(cls)) {
			return getEnum((Class) cls);
		} else if (isSpecialType(cls)) {
			return "boost::shared_ptr<GC::" + toSimple(cls) + '>';
		} else {
			throw new TypeNotPresentException(cls.getName(), new Throwable());
		}
	}

	/**
	 * Gives each return type a placeholder statement, e.g. -1 for int and a quiet NaN for double;
	 * enums have no branch here and reach the exception.
	 */
	protected static String toCPPDummyValRet(final Class<?> cls) {
		if (ClassUtilities.CLS_void == cls) {
			return "return;";
		} else if (ClassUtilities.CLS_int == cls) {
			return "return -1;";
		} else if (ClassUtilities.CLS_boolean == cls) {
			return "return false;";
		} else if (ClassUtilities.CLS_double == cls) {
			return "return std::numeric_limits<double>::quiet_NaN();";
		} else if (ClassUtilities.CLS_String == cls) {
			return "return boost::shared_ptr<std::wstring>(new std::wstring(L\"not implemented\"));";
		} else if (isSpecialType(cls)) {
			return "return boost::shared_ptr<GC::" + toSimple(cls) + "> ();";
		} else {
			throw new TypeNotPresentException(cls.getName(), new Throwable());
		}
	}

	/**
	 * Matches on the end of the fully qualified name, so any class whose name ends in
	 * DerivationContext or SplitNode qualifies.
	 */
	protected static boolean isSpecialType(Class<?> cls) {
		return cls.getName().endsWith("DerivationContext") || cls.getName().endsWith("SplitNode");
	}

	/**
	 * Booleans travel as ints, with nonzero meaning true. With checks, a double pops through
	 * popdWithChecks with the 1-based parameter index, e.g. i = 2 gives popdWithChecks(3). Enums
	 * pop as a CGB::Enum whose ordinal is cast to the GC enum.
	 */
	protected static String toPop(final Class<?> cls, boolean withChecks, int i) {
		if (ClassUtilities.CLS_boolean == cls) {
			return "stack.popi() != 0";
		} else if (ClassUtilities.CLS_int == cls) {
			return "stack.popi()";
		} else if (ClassUtilities.CLS_double == cls) {
			if (withChecks)
				return "popdWithChecks(" + (i + 1) + ")";
			else
				return "stack.popd()";
		} else if (ClassUtilities.CLS_String == cls) {
			return "boost::static_pointer_cast<std::wstring>(stack.popa())";
		} else if (Enum.class.isAssignableFrom(cls)) {
			return "(GC::" + toSimple(cls) + "::Enum)boost::static_pointer_cast<CGB::Enum>(stack.popa())->ordinal()";
		} else if (isSpecialType(cls)) {
			return "boost::static_pointer_cast<GC::" + toSimple(cls) + ">(stack.popa())";
		} else {
			throw new TypeNotPresentException(cls.getName(), new Throwable());
		}
	}
	
	/**
	 * Mirrors toPop: boolean and int share the int stack, while strings, enums and special types
	 * go on the reference stack.
	 */
	protected static String toPush(final Class<?> cls) {
		if (ClassUtilities.CLS_boolean == cls) {
			return "pushi";
		} else if (ClassUtilities.CLS_int == cls) {
			return "pushi";
		} else if (ClassUtilities.CLS_double == cls) {
			return "pushd";
		} else if (ClassUtilities.CLS_String == cls) {
			return "pusha";
		} else if (Enum.class.isAssignableFrom(cls)) {
			return "pusha";
		} else if (isSpecialType(cls)) {
			return "pusha";
		} else {
			throw new TypeNotPresentException(cls.getName(), new Throwable());
		}
	}

	/**
	 * Builds each declaration once per class, listing the constants through toConst and then
	 * N_VALUES, which equals the constant count. The raw Enum class is never recorded, yet still
	 * yields a GC type name.
	 */
	protected String getEnum(final Class<Enum<?>> cls) {
		if (!enums.containsKey(cls) && !Enum.class.equals(cls)) {
			String str = "namespace " + toSimple(cls) + " { enum Enum "
					+ toConst(TextUtilities.toString("{", ", ", "",
							EnumUtilities.toStringArray(cls), 0))
					+ ", N_VALUES }; }";
			enums.put(cls, str);
		}
		return "GC::" + toSimple(cls) + "::Enum";
	}

	protected static String toConst(String str) {
		StringBuilder buf = new StringBuilder();
		buf.append(Character.toUpperCase(str.charAt(0)));
		for (int i = 1; i < str.length(); i++) {
			if (Character.isLowerCase(str.charAt(i - 1))
					&& Character.isUpperCase(str.charAt(i))) {
				// double underscore at each lower-to-upper case boundary,
				// e.g. NameOfClass -> NAME__OF__CLASS
				buf.append("__");
				buf.append(str.charAt(i));
			} else if (str.charAt(i) == '$') {
				buf.append('_');
			} else {
				buf.append(Character.toUpperCase(str.charAt(i)));
			}
		}
		return buf.toString();
	}

	protected static String toSimple(final Class<?> cls) {
		// Delegates to the library's short class name, which names both the GC namespace and the
		// enum namespace.
		return TextUtilities.getShortName(cls);
	}

}
