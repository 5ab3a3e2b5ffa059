/* Stand-in for the org.corebounce bytecode library: only the members cgac calls; hands the class-file writing on to ASM. */
package org.corebounce.bytecode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;

/**
 * An annotation under construction. Values are a String, a String[], a primitive array or an
 * AnnotationInfo[] (nested annotations); they are written when the annotation is attached.
 */
public final class AnnotationInfo {
	final JType type;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public AnnotationInfo(ClassInfo ci, JType type) {
		this.type = type;
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	void write(AnnotationVisitor av) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getValue() instanceof Object[] a) {
				AnnotationVisitor arr = av.visitArray(e.getKey());
				for (Object o : a) {
					if (o instanceof AnnotationInfo ai)
						ai.write(arr.visitAnnotation(null, ai.type.toString()));
					else
						arr.visit(null, o);
				}
				arr.visitEnd();
			} else {
				// ASM writes a String as is and a primitive array as an array of its elements
				av.visit(e.getKey(), e.getValue());
			}
		}
		av.visitEnd();
	}
}
