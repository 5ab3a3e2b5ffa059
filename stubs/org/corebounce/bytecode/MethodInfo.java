/* Stand-in for the org.corebounce bytecode library: only the members cgac calls; hands the class-file writing on to ASM. */
package org.corebounce.bytecode;

import static org.objectweb.asm.Opcodes.*;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.MethodVisitor;

/**
 * A method being written. Locals are numbered in declaration order (getLocal), take slots in that
 * order (two for a double) and are listed in the LocalVariableTable over the whole code. A line
 * number is attached to the next instruction.
 */
public final class MethodInfo {
	public final int nameIndex;

	private final MethodVisitor mv;
	private final List<LocalVariableInfo> locals = new ArrayList<>();
	private final org.objectweb.asm.Label start = new org.objectweb.asm.Label();
	private final org.objectweb.asm.Label end = new org.objectweb.asm.Label();
	private int slots;
	private int line;
	private int lastLine;

	MethodInfo(MethodVisitor mv, int nameIndex) {
		this.mv = mv;
		this.nameIndex = nameIndex;
	}

	public void setAttribute(AttributeRuntimeVisibleAnnotations attr) {
		for (AnnotationInfo ai : attr.annotations)
			ai.write(mv.visitAnnotation(ai.type.toString(), true));
	}

	public void openCode() {
		mv.visitCode();
		mv.visitLabel(start);
	}

	public void closeCode() {
		mv.visitLabel(end);
		for (LocalVariableInfo l : locals)
			mv.visitLocalVariable(l.name, l.type.toString(), null, start, end, l.slot);
		mv.visitMaxs(0, 0); // computed by ASM
		mv.visitEnd();
	}

	public LocalVariableInfo local(JType type, String name) {
		LocalVariableInfo l = new LocalVariableInfo(type, name, slots);
		slots += type.type.getSize();
		locals.add(l);
		return l;
	}

	public LocalVariableInfo getLocal(int i) {
		return locals.get(i);
	}

	public void lineNumber(int line) {
		this.line = line;
	}

	public Label label() {
		return new Label();
	}

	public Label[] labels(int n) {
		Label[] ret = new Label[n];
		for (int i = 0; i < n; i++)
			ret[i] = new Label();
		return ret;
	}

	public void SET_LABEL(Label l) {
		mv.visitLabel(l.l);
	}

	/** The visitor for the next instruction, after the pending line number. */
	private MethodVisitor code() {
		if (line != lastLine) {
			org.objectweb.asm.Label l = new org.objectweb.asm.Label();
			mv.visitLabel(l);
			mv.visitLineNumber(line, l);
			lastLine = line;
		}
		return mv;
	}

	private void op(int opcode) {
		code().visitInsn(opcode);
	}

	private void jump(int opcode, Label l) {
		code().visitJumpInsn(opcode, l.l);
	}

	private void var(int opcode, LocalVariableInfo l) {
		code().visitVarInsn(opcode, l.slot);
	}

	private void invoke(int opcode, CPEMethodRef m) {
		code().visitMethodInsn(opcode, m.owner, m.value, m.desc, false);
	}

	public void aload_0() {
		code().visitVarInsn(ALOAD, 0);
	}

	public void aload(LocalVariableInfo l) {
		var(ALOAD, l);
	}

	public void iload(LocalVariableInfo l) {
		var(ILOAD, l);
	}

	public void dload(LocalVariableInfo l) {
		var(DLOAD, l);
	}

	public void astore(LocalVariableInfo l) {
		var(ASTORE, l);
	}

	public void istore(LocalVariableInfo l) {
		var(ISTORE, l);
	}

	public void dstore(LocalVariableInfo l) {
		var(DSTORE, l);
	}

	public void invokestatic(CPEMethodRef m) {
		invoke(INVOKESTATIC, m);
	}

	public void invokespecial(CPEMethodRef m) {
		invoke(INVOKESPECIAL, m);
	}

	public void invokevirtual(CPEMethodRef m) {
		invoke(INVOKEVIRTUAL, m);
	}

	public void getstatic(CPEFieldRef f) {
		code().visitFieldInsn(GETSTATIC, f.owner, f.value, f.desc);
	}

	public void putstatic(CPEFieldRef f) {
		code().visitFieldInsn(PUTSTATIC, f.owner, f.value, f.desc);
	}

	public void ldc(CPEString s) {
		code().visitLdcInsn(s.value);
	}

	public void iconst(int v) {
		if (v >= -1 && v <= 5)
			op(ICONST_0 + v);
		else if (v == (byte) v)
			code().visitIntInsn(BIPUSH, v);
		else if (v == (short) v)
			code().visitIntInsn(SIPUSH, v);
		else
			code().visitLdcInsn(v);
	}

	public void iconst_0() {
		op(ICONST_0);
	}

	public void iconst_1() {
		op(ICONST_1);
	}

	public void dconst(double v) {
		long bits = Double.doubleToRawLongBits(v);
		if (bits == 0L)
			op(DCONST_0);
		else if (bits == Double.doubleToRawLongBits(1.0))
			op(DCONST_1);
		else
			code().visitLdcInsn(v);
	}

	public void return_() {
		op(RETURN);
	}

	public void ireturn() {
		op(IRETURN);
	}

	public void dreturn() {
		op(DRETURN);
	}

	public void areturn() {
		op(ARETURN);
	}

	public void pop() {
		op(POP);
	}

	public void pop2() {
		op(POP2);
	}

	public void dup() {
		op(DUP);
	}

	public void dup2() {
		op(DUP2);
	}

	public void d2i() {
		op(D2I);
	}

	public void dadd() {
		op(DADD);
	}

	public void dsub() {
		op(DSUB);
	}

	public void dmul() {
		op(DMUL);
	}

	public void ddiv() {
		op(DDIV);
	}

	public void drem() {
		op(DREM);
	}

	public void dneg() {
		op(DNEG);
	}

	public void dcmpl() {
		op(DCMPL);
	}

	public void dcmpg() {
		op(DCMPG);
	}

	public void iand() {
		op(IAND);
	}

	public void ior() {
		op(IOR);
	}

	public void ixor() {
		op(IXOR);
	}

	public void ifeq(Label l) {
		jump(IFEQ, l);
	}

	public void ifne(Label l) {
		jump(IFNE, l);
	}

	public void iflt(Label l) {
		jump(IFLT, l);
	}

	public void ifge(Label l) {
		jump(IFGE, l);
	}

	public void ifgt(Label l) {
		jump(IFGT, l);
	}

	public void ifle(Label l) {
		jump(IFLE, l);
	}

	public void ifnonnull(Label l) {
		jump(IFNONNULL, l);
	}

	public void goto_(Label l) {
		jump(GOTO, l);
	}

	/** A goto with a 4-byte offset (opcode 200, which ASM keeps as it is). */
	public void goto_w(Label l) {
		jump(200, l);
	}

	public void tableswitch(Label dflt, int low, Label[] labels) {
		org.objectweb.asm.Label[] ls = new org.objectweb.asm.Label[labels.length];
		for (int i = 0; i < labels.length; i++)
			ls[i] = labels[i].l;
		code().visitTableSwitchInsn(low, low + labels.length - 1, dflt.l, ls);
	}
}
