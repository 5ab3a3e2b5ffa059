/* Stand-in for the org.corebounce bytecode library: only the members cgac calls; hands the class-file writing on to ASM. */
package org.corebounce.bytecode;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.corebounce.bytecode.util.ByteCodeUtilities;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * A class file being written. Version 49 (Java 5) allows annotations and is verified without
 * stack-map frames; ASM computes max stack and locals. ASM hands out the constant-pool indexes
 * and never renumbers them, so pool[i] stays valid and CPEMethodRef.poolIndex can serve as a
 * handle in the stored class.
 */
public final class ClassInfo {
	public CPEntry[] pool = new CPEntry[256];

	private final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
	private final JType type;
	private final JType superType;
	private final Map<String, JType> fields = new HashMap<>();
	private final StringBuilder dump = new StringBuilder();

	public ClassInfo(String name, String sourcePath, int access, JType superType, JType[] ifaces) {
		this.type = JType.forClassName(name);
		this.superType = superType;
		String[] inames = new String[ifaces.length];
		for (int i = 0; i < ifaces.length; i++)
			inames[i] = ifaces[i].type.getInternalName();
		// ACC_STATIC is not a class flag; ACC_SUPER is what javac sets
		cw.visit(Opcodes.V1_5, (access & ~Opcodes.ACC_STATIC) | Opcodes.ACC_SUPER, type.type.getInternalName(), null,
				superType.type.getInternalName(), inames);
		cw.visitSource(sourcePath, null);
		dump.append("class ").append(name).append(" extends ").append(superType.type.getClassName()).append('\n');
	}

	public JType getType() {
		return type;
	}

	public JType getSuperType() {
		return superType;
	}

	private <T extends CPEntry> T put(T e) {
		if (e.poolIndex >= pool.length)
			pool = Arrays.copyOf(pool, Math.max(e.poolIndex + 1, 2 * pool.length));
		pool[e.poolIndex] = e;
		return e;
	}

	public MethodInfo addMethod(int access, JType ret, String name, JType[] params) {
		String desc = ByteCodeUtilities.methodDescriptorStr(ret, params);
		dump.append("  method ").append(name).append(desc).append('\n');
		return new MethodInfo(cw.visitMethod(access, name, desc, null, null), put(new CPEntry(cw.newUTF8(name), name)).poolIndex);
	}

	public void addField(int access, JType type, String name) {
		dump.append("  field ").append(name).append(' ').append(type).append('\n');
		cw.visitField(access, name, type.toString(), null, null).visitEnd();
		fields.put(name, type);
	}

	/** A field of this class declared by addField. */
	public CPEFieldRef getField(String name) {
		return getField(type, fields.get(name), name);
	}

	public CPEFieldRef getField(JType owner, JType type, String name) {
		String o = owner.type.getInternalName();
		return put(new CPEFieldRef(cw.newField(o, name, type.toString()), o, name, type.toString()));
	}

	public CPEMethodRef getMethod(JType owner, JType ret, String name, JType[] params) {
		String o = owner.type.getInternalName();
		String desc = ByteCodeUtilities.methodDescriptorStr(ret, params);
		return put(new CPEMethodRef(cw.newMethod(o, name, desc, false), o, name, desc));
	}

	public CPEString getString(String s) {
		return put(new CPEString(cw.newConst(s), s));
	}

	public void addAttribute(AttributeRuntimeVisibleAnnotations attr) {
		for (AnnotationInfo ai : attr.annotations)
			ai.write(cw.visitAnnotation(ai.type.toString(), true));
	}

	public void store(DataOutputStream out) throws IOException {
		cw.visitEnd();
		out.write(cw.toByteArray());
		out.flush();
	}

	@Override
	public String toString() {
		return dump.toString();
	}
}
