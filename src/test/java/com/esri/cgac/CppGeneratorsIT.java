/*
 * Runs bin/cgac in its -cppif, -cppstubs and -jpatch modes and checks the generated sources
 * against the methods Builtins declares, read by reflection. For each builtin the C++ output must
 * hold one OP enum entry, one dispatch case, one prototype, one name and descriptor pair and one
 * stub, and each @ShapeAttr method needs a getter. -jpatch is checked against the exact text
 * expected.
 */
package com.esri.cgac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.gc.Builtins;
import com.esri.gc.ShapeAttr;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.Type;

/** The C++ interface and stubs generated from com.esri.gc.Builtins, and -jpatch. */
public class CppGeneratorsIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * getDeclaredMethods returns no particular order, so BUILTINS is used only for counts and
	 * contains checks.
	 */
	private static final Method[] BUILTINS = Builtins.class.getDeclaredMethods();

	private static String text(File dir, String path) throws Exception {
		return new String(Cgac.read(new File(dir, path)), "UTF-8");
	}

	/**
	 * Collects group 1 of each match in order of appearance, so every regex passed in needs a
	 * capturing group.
	 */
	private static List<String> all(String regex, String text) {
		List<String> found = new ArrayList<>();
		for (Matcher m = Pattern.compile(regex).matcher(text); m.find();) found.add(m.group(1));
		return found;
	}

	@Test
	public void cppifWritesAnOpAndDispatchCaseForEachBuiltin() throws Exception {
		File dir = tmp.getRoot();
		// The three generated folders are created under the root before the run.
		for (String sub : new String[] { "core/spu/generated", "prtx/generated", "core/prtx/generated" }) {
			new File(dir, sub).mkdirs();
		}
		Cgac.run(dir, "-cppif", ".");
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			// The exact set of regular files written; an extra or a missing file fails.
			assertEquals(new TreeSet<>(List.of("core/prtx/generated/BuiltinMaterialAttributes.cpp",
					"core/prtx/generated/BuiltinShapeAttributes.cpp", "core/prtx/generated/MaterialImplBuiltins.cpp",
					"core/spu/generated/CoreMatAccess.cpp", "core/spu/generated/CoreMatAccess.h",
					"core/spu/generated/ProcessorBuiltins.h", "core/spu/generated/ProcessorBuiltinsMaterial.cpp",
					"core/spu/generated/ProcessorDispatch.cpp", "core/spu/generated/gc.cpp", "core/spu/generated/gc.h",
					"prtx/generated/BuiltinMaterialAttributes.h", "prtx/generated/BuiltinMaterialAttributesBuilder_impl_decl.h",
					"prtx/generated/BuiltinMaterialAttributes_impl_decl.h", "prtx/generated/BuiltinShapeAttributes.h",
					"prtx/generated/BuiltinShapeAttributes_impl_decl.h")),
					files.filter(Files::isRegularFile).map(f -> dir.toPath().relativize(f).toString())
							.collect(Collectors.toCollection(TreeSet::new)));
		}
		String gcH = text(dir, "core/spu/generated/gc.h"), gcCpp = text(dir, "core/spu/generated/gc.cpp");
		// The slice stops at "\tN_OPS\n", so the N_OPS terminator is not counted as an op; each op
		// is a tab-indented name ending in a comma on its own line.
		String enumOp = gcH.substring(gcH.indexOf("enum OP {"), gcH.indexOf("\tN_OPS\n"));
		List<String> ops = all("\t(\\w+),\n", enumOp);
		assertEquals(BUILTINS.length, ops.size());
		// Dispatch cases must be in the same order as the enum entries.
		assertEquals(ops, all("\tcase GC::(\\w+): \\{", text(dir, "core/spu/generated/ProcessorDispatch.cpp")));
		String protos = text(dir, "core/spu/generated/ProcessorBuiltins.h");
		// Prototypes are counted after the "GC::OP op);" line: each is a line starting with a word
		// character and ending in ");".
		assertEquals(BUILTINS.length, all("\n(\\w.*\\));", protos.substring(protos.indexOf("GC::OP op);"))).size());
		for (Method m : BUILTINS) {
			// gc.cpp lists each builtin as its quoted name and then its JVM descriptor on the next
			// line; ASM's Type builds the descriptor, e.g. "(DD)D" for a method taking two doubles
			// and returning a double.
			String nameSig = "\t\"" + m.getName() + "\",\n\t\"" + Type.getMethodDescriptor(m) + "\",\n";
			assertTrue(nameSig, gcCpp.contains(nameSig));
		}
		String shape = text(dir, "prtx/generated/BuiltinShapeAttributes.h");
		for (Method m : BUILTINS) {
			if (m.isAnnotationPresent(ShapeAttr.class)) {
				// A '$' in a builtin's name becomes '_' in its pure virtual const getter.
				String getter = " " + m.getName().replace('$', '_') + "() const = 0;";
				assertTrue(getter, shape.contains(getter));
			}
		}
		String material = text(dir, "prtx/generated/BuiltinMaterialAttributes.h");
		// Each material attribute gets a getter and a setter of the same name, told apart by their
		// parameters.
		assertTrue(material.contains("virtual double color_r() const = 0;"));
		assertTrue(material.contains("virtual const std::wstring& colormap() const = 0;"));
		assertTrue(material.contains("virtual void color_r(double val) = 0;"));
		// setting a colour clears the read cache its getter fills
		assertTrue(text(dir, "core/prtx/generated/MaterialImplBuiltins.cpp").contains(
				"void MaterialImpl::diffuseColor(const std::vector<double>& val) {\n"
						+ "\tboost::lock_guard<boost::mutex> lock(mReadCacheMutex);\n"
						+ "\tCoreMatAccess::diffuseColor(mCoreMaterial, val);\n\tmRCacheDiffuseColor.clear();\n}"));
	}

	@Test
	public void cppstubsWritesOneStubPerBuiltinAndTheShapeAttributes() throws Exception {
		File dir = tmp.getRoot();
		Cgac.run(dir, "-cppstubs", "stubs");
		String stubs = text(dir, "stubs/ProcessorBuiltins.cpp");
		// One definition per builtin, each a line "... Processor::name(...) {".
		assertEquals(BUILTINS.length, all("\n(\\w.* Processor::\\w+\\(.*\\)) \\{\n", stubs).size());
		// A stub returning double prints that it is not implemented to std::cerr and returns a
		// quiet NaN.
		assertTrue(stubs.contains("double Processor::rand(double p1, double p2) {\n"
				+ "\tstd::cerr << \"Builtin double Processor::rand(double p1, double p2) not implemented yet.\" << std::endl;\n"
				+ "\treturn std::numeric_limits<double>::quiet_NaN();\n}\n"));
		String shape = text(dir, "stubs/ShapeImplBuiltins.cpp");
		// Shape attribute stubs are const getters, including the material ones.
		assertTrue(shape.contains("double ShapeImpl::scope_sx() const {"));
		assertTrue(shape.contains("double ShapeImpl::material_color_r() const {"));
	}

	@Test
	public void jpatchNamesStringDoubleAndBooleanParameters() throws Exception {
		File dir = tmp.getRoot();
		// The parameters cover String, int, double, String[] and boolean, along with one existing
		// @ParamName and one @Default.
		Cgac.write(new File(dir, "Src.java"), "class Src {\n"
				+ "\tstatic native void a(String name, int count, double size, String[] rest);\n"
				+ "\tstatic native boolean b(@ParamName(\"v\") double v, boolean flag);\n"
				+ "\tstatic void c(@Default(\"0\") double x) { }\n}\n");
		Cgac.run(dir, "-out", "Dst.java", "-jpatch", "Src.java");
		// @ParamName with the parameter's own name goes only before String, double and boolean
		// parameters; int and String[] are left alone, an existing @ParamName is not repeated, and
		// the new one follows @Default. The class name stays Src even though the output is
		// Dst.java.
		assertEquals("class Src {\n"
				+ "\tstatic native void a(@ParamName(\"name\") String name, int count, @ParamName(\"size\") double size, String[] rest);\n"
				+ "\tstatic native boolean b(@ParamName(\"v\") double v, @ParamName(\"flag\") boolean flag);\n"
				+ "\tstatic void c(@Default(\"0\") @ParamName(\"x\") double x) { }\n}\n", text(dir, "Dst.java"));
	}
}
