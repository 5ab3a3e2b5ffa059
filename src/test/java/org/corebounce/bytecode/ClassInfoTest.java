package org.corebounce.bytecode;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.junit.Test;

public class ClassInfoTest {
	@Retention(RetentionPolicy.RUNTIME)
	public @interface A {
		String name(); char[] types(); boolean[] bvals(); double[] dvals(); String[] svals();
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface As {
		A[] value();
	}

	static AnnotationInfo annots(ClassInfo ci, String name) {
		AnnotationInfo a = new AnnotationInfo(ci, JType.get(A.class));
		a.set("name", name);
		a.set("types", new char[] { 'b', 'f' });
		a.set("bvals", new boolean[] { true, false });
		a.set("dvals", new double[] { 0, 2.5 });
		a.set("svals", new String[] { "", "x" });
		AnnotationInfo as = new AnnotationInfo(ci, JType.get(As.class));
		as.set("value", new AnnotationInfo[] { a });
		return as;
	}

	@Test
	public void writesLoadableClass() throws Exception {
		ClassInfo ci = new ClassInfo("T", "t.cga", 25, JType.get(Object.class), new JType[0]);
		AttributeRuntimeVisibleAnnotations ca = new AttributeRuntimeVisibleAnnotations(ci);
		ca.add(annots(ci, "cls"));
		ci.addAttribute(ca);
		ci.addField(25, JType.STRING, "F");
		// f(x, d): x == 0 -> 10; x == 1 -> 20 once F is set; otherwise 300 ^ dcmpl(d, 0)
		MethodInfo mi = ci.addMethod(9, JType.INT, "f", new JType[] { JType.INT, JType.DOUBLE });
		CPEMethodRef ref = ci.getMethod(ci.getType(), JType.INT, "f", new JType[] { JType.INT, JType.DOUBLE });
		AttributeRuntimeVisibleAnnotations ma = new AttributeRuntimeVisibleAnnotations(ci);
		ma.add(annots(ci, "m"));
		mi.setAttribute(ma);
		mi.openCode();
		LocalVariableInfo x = mi.local(JType.INT, "x");
		mi.local(JType.DOUBLE, "d");
		Label end = mi.label(), dflt = mi.label(), set = mi.label();
		Label[] cs = mi.labels(2);
		mi.lineNumber(3);
		mi.lload(x);
		mi.tableswitch(dflt, 0, cs);
		mi.SET_LABEL(cs[0]);
		mi.iconst(10);
		mi.goto_w(end);
		mi.SET_LABEL(cs[1]);
		mi.lineNumber(4);
		mi.ldc(ci.getString("s"));
		mi.putstatic(ci.getField("F"));
		mi.getstatic(ci.getField(ci.getType(), JType.STRING, "F"));
		mi.ifnonnull(set);
		mi.iconst_0();
		mi.goto_(end);
		mi.SET_LABEL(set);
		mi.iconst(20);
		mi.goto_(end);
		mi.SET_LABEL(dflt);
		mi.iconst(300);
		mi.lload(mi.getLocal(1));
		mi.dconst(0);
		mi.dcmpl();
		mi.ixor();
		mi.SET_LABEL(end);
		mi.ireturn();
		mi.closeCode();
		assertEquals("f", ci.pool[mi.nameIndex].stringValue());
		assertEquals(ref.poolIndex, ci.getMethod(ci.getType(), JType.INT, "f", new JType[] { JType.INT, JType.DOUBLE }).poolIndex);

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ci.store(new DataOutputStream(bo));
		byte[] b = bo.toByteArray();
		Class<?> c = new ClassLoader(getClass().getClassLoader()) {
			Class<?> define() {
				return defineClass("T", b, 0, b.length);
			}
		}.define();
		java.lang.reflect.Method f = c.getMethod("f", int.class, double.class);
		assertEquals(10, f.invoke(null, 0, 0.0));
		assertEquals(20, f.invoke(null, 1, 0.0));
		assertEquals(301, f.invoke(null, 7, 1.0));
		A a = f.getAnnotation(As.class).value()[0];
		assertEquals("m", a.name());
		assertEquals('f', a.types()[1]);
		assertEquals(2.5, a.dvals()[1], 0);
		assertEquals("x", c.getAnnotation(As.class).value()[0].svals()[1]);
		// the stored pool holds at ref.poolIndex a Methodref (tag 10) to f
		org.objectweb.asm.ClassReader cr = new org.objectweb.asm.ClassReader(b);
		int at = cr.getItem(ref.poolIndex);
		assertEquals(10, b[at - 1]);
		assertEquals("f", cr.readUTF8(cr.getItem(cr.readUnsignedShort(at + 2)), new char[16]));
	}
}
