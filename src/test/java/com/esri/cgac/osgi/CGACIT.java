/*
 * Calls CGAC's compile entry points the way other programs do, inside the started framework:
 * function expressions through a CGAFunctionEnvironment, already parsed functions through
 * generateCode, and a rule file through a CGAEnvironment built on a file resolver. Bytecode goes
 * into a ByteArrayOutputStream, while problems and progress go to the printed buffer through out.
 * load defines and verifies each class, and call runs one of its static no-argument methods that
 * returns a double.
 */
package com.esri.cgac.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.cgac.CGAC;
import com.esri.gc.Builtins;
import com.esri.lang.cga.CGABuildStateProvider;
import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAFileResolver;
import com.esri.lang.cga.CGAFunctionCompiler;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.backend.ByteCodeBackend;
import com.esri.lang.cga.backend.CompilerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;

import org.corebounce.io.XFile;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CGAC's compile calls as other programs make them, inside the running framework. */
public class CGACIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every compile call gets out, so printed collects all its problems and progress text; tests
	 * reset it before a check that reads it.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final PrintStream out = new PrintStream(printed, true);

	@BeforeClass
	public static void framework() throws Exception {
		Equinox.start();
	}

	/**
	 * A new environment for each compile, so no functions carry over from an earlier call.
	 */
	private static CGAFunctionEnvironment functionEnvironment() {
		return new CGAFunctionEnvironment(null, CGABuildStateProvider.getDefault(),
				ByteCodeBackend.getBackend(Builtins.class), "expr", "");
	}

	@Test
	public void compileFunctionExpression() throws Exception {
		ByteArrayOutputStream cls = new ByteArrayOutputStream();
		CompilerOptions options = new CompilerOptions("expr", "Expr", CompilerOptions.OPT_FULL);
		// compile returns non-null on success and null on failure; here v = f(3) = 3 * 2 + 1 = 7.
		assertNotNull(CGAC.compile(functionEnvironment(), options, "f(x) = x * 2 + 1\nv = f(3)", cls, false, out));
		assertEquals(7.0, call(load(cls), "Default$v"), 0);

		// a type error: problems printed under the source path, no class
		cls.reset();
		printed.reset();
		// "a" * true has no matching operator, so nothing is written to cls and the problem is
		// printed with " - ERROR".
		assertNull(CGAC.compile(functionEnvironment(), options, "f(x) = x + \"a\" * true\nv = f(3)", cls, false, out));
		assertEquals(0, cls.size());
		String problems = printed.toString();
		assertTrue(problems, problems.startsWith("expr:1:") && problems.contains(" - ERROR\n"));
	}

	@Test
	public void parametersAreTypedByTheCalls() throws Exception {
		// each call types the parameter over float, string and bool, giving one method per type
		ByteArrayOutputStream cls = new ByteArrayOutputStream();
		// cat(2) gives a string from a float argument, so Default$cat takes a double and returns a
		// String.
		assertNotNull(CGAC.compile(functionEnvironment(), new CompilerOptions("expr", "Typed", CompilerOptions.OPT_FULL),
				"id(x) = x\nn = id(1)\ns = id(\"a\")\nb = id(true)\ncat(x) = x + \"!\"\nt = cat(2)", cls, false, out));
		Class<?> c = load(cls);
		// The overloads are told apart only by their parameter type.
		assertEquals(double.class, c.getDeclaredMethod("Default$id", double.class).getReturnType());
		assertEquals(String.class, c.getDeclaredMethod("Default$id", String.class).getReturnType());
		assertEquals(boolean.class, c.getDeclaredMethod("Default$id", boolean.class).getReturnType());
		assertEquals(String.class, c.getDeclaredMethod("Default$cat", double.class).getReturnType());
	}

	@Test
	public void accessorForwardsItsParameters() throws Exception {
		CompilerOptions options = new CompilerOptions("expr", "Acc", CompilerOptions.OPT_FULL);
		// Asks for a method named scaled that forwards to the function f.
		options.genAccessor("scaled", "f");
		ByteArrayOutputStream cls = new ByteArrayOutputStream();
		assertNotNull(CGAC.compile(functionEnvironment(), options,
				"f(x, s, b) = case b : x * 2 else : x\nv = f(3, \"a\", true)", cls, false, out));
		Class<?> c = load(cls);
		Method m = c.getDeclaredMethod("scaled", double.class, String.class, boolean.class);
		// With b true, f gives x * 2, so scaled(3, "a", true) returns 6.0 through an instance of
		// the class.
		assertEquals(6.0, m.invoke(c.getDeclaredConstructor().newInstance(), 3.0, "a", true));
	}

	@Test
	public void generateCodeOfCompiledFunctions() throws Exception {
		CGAFunctionEnvironment env = functionEnvironment();
		// compile fills env with the parsed functions; generateCode then emits them from env
		// alone, so it must come after this call. v = f(2) = 3.
		CGAFunctionCompiler.compile(env, "f(x) = x + 1\nv = f(2)", false);
		ByteArrayOutputStream cls = new ByteArrayOutputStream();
		assertNotNull(CGAC.generateCode(env, (ByteCodeBackend) env.backendInfo,
				new CompilerOptions("gen", "Gen", CompilerOptions.OPT_FULL), cls, out));
		assertEquals(3.0, call(load(cls), "Default$v"), 0);
	}

	@Test
	public void compileRuleFile() throws Exception {
		// as Application.compileFiles makes its environment
		File project = tmp.getRoot();
		// The rule file sits in a rules folder directly under the project root.
		File cga = new File(tmp.newFolder("rules"), "house.cga");
		Files.write(cga.toPath(), "attr height = 10\nLot --> extrude(height) Mass\nMass --> color(\"#ff0000\")\n".getBytes());
		XFile file = XFile.get(cga);
		// The resolver gets an empty map and the project root.
		CGAEnvironment env = new CGAEnvironment(new CGAFileResolver(new HashMap<String, File>(), XFile.get(project)),
				ByteCodeBackend.getBackend(Builtins.class), file);
		ByteArrayOutputStream cls = new ByteArrayOutputStream();
		// getCGALib supplies the library that the command line uses by default.
		assertNotNull(CGAC.compile(env, CGAC.getCGALib(), file, cls, out));
		Class<?> c = load(cls);
		// The class is named after the rule file, without its extension.
		assertEquals("house", c.getName());
		c.getDeclaredMethod("Default$Lot");
		c.getDeclaredMethod("Default$height");
		// The first text printed names the absolute path of the file being compiled.
		assertTrue(printed.toString(), printed.toString().startsWith("compiling: '" + cga.getAbsolutePath() + "'"));
	}

	/** Defines the class next to Builtins and runs the verifier on it, as a runtime loading a .cgb would. */
	private static Class<?> load(ByteArrayOutputStream cls) throws Exception {
		byte[] b = cls.toByteArray();
		Class<?> c = new ClassLoader(CGACIT.class.getClassLoader()) {
			Class<?> define() {
				// A null name lets defineClass take the name from the class bytes.
				return defineClass(null, b, 0, b.length);
			}
		}.define();
		try {
			// Initializing the class forces it to be linked, so the verifier checks every method
			// and a VerifyError fails the test.
			Class.forName(c.getName(), true, c.getClassLoader());
		} catch (UnsatisfiedLinkError nativeBuiltins) {
			// verified; Builtins' natives have no library here
		}
		// The class is returned even when initialization stops on the missing native library.
		return c;
	}

	private static double call(Class<?> c, String name) throws Exception {
		Method m = c.getDeclaredMethod(name);
		m.setAccessible(true);
		// The cast unboxes the result, so the method must return a double.
		return (Double) m.invoke(null);
	}
}
