/* Stand-in for the org.corebounce bytecode library: only the members cgac calls; hands the class-file writing on to ASM. */
package org.corebounce.bytecode;

import java.util.ArrayList;
import java.util.List;

public final class AttributeRuntimeVisibleAnnotations {
	final List<AnnotationInfo> annotations = new ArrayList<>();

	public AttributeRuntimeVisibleAnnotations(ClassInfo ci) {
	}

	public void add(AnnotationInfo annotation) {
		annotations.add(annotation);
	}
}
