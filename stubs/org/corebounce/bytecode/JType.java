/* Stand-in for the org.corebounce bytecode library: only the members cgac calls; hands the class-file writing on to ASM. */
package org.corebounce.bytecode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Type;

/**
 * A Java type, canonical per descriptor so callers may compare with ==. A type made from a class
 * name stays lazy: the class is only looked up by getCls().
 */
public final class JType {
	private static final Map<String, JType> TYPES = new ConcurrentHashMap<>();

	public static final JType VOID = get(void.class);
	public static final JType INT = get(int.class);
	public static final JType BOOLEAN = get(boolean.class);
	public static final JType DOUBLE = get(double.class);
	public static final JType STRING = get(String.class);

	final Type type;
	private volatile Class<?> cls;

	private JType(String desc) {
		this.type = Type.getType(desc);
	}

	public static JType get(Class<?> cls) {
		JType ret = TYPES.computeIfAbsent(Type.getDescriptor(cls), JType::new);
		if (ret.cls == null)
			ret.cls = cls;
		return ret;
	}

	public static JType forClassName(String name) {
		return TYPES.computeIfAbsent('L' + name.replace('.', '/') + ';', JType::new);
	}

	public Class<?> getCls() throws ClassNotFoundException {
		if (cls == null)
			cls = Class.forName(type.getClassName(), false, JType.class.getClassLoader());
		return cls;
	}

	/** The type descriptor, e.g. "D" or "Ljava/lang/String;". */
	@Override
	public String toString() {
		return type.getDescriptor();
	}
}
