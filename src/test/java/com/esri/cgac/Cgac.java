package com.esri.cgac;

import static org.junit.Assert.assertTrue;

import com.esri.gc.CGAAnnotation;
import com.esri.gc.CGAAnnotations;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Runs bin/cgac as users do, and loads what it writes. */
final class Cgac {
	/**
	 * Falls back to the working directory when basedir is unset, so bin/cgac resolves from the
	 * project root either way.
	 */
	private static final File ROOT = new File(System.getProperty("basedir", System.getProperty("user.dir")));

	private Cgac() {
	}

	/** The exit code of the last run. */
	static int exit;

	/** Runs bin/cgac in dir and returns what it printed (stdout and stderr). */
	static String run(File dir, String... args) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(ROOT, "bin/cgac").getAbsolutePath());
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// Output is read to the end before waiting. Waiting first could stall a chatty cgac on a
		// full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// waitFor returns false while cgac still runs, and exitValue would then throw. Failing the
		// assertion comes first.
		assertTrue("cgac did not end", p.waitFor(60, TimeUnit.SECONDS));
		exit = p.exitValue();
		return out;
	}

	/** Copies the test project (src/test/resources/it/demo) to dir/demo and returns it. */
	static File copyProject(File dir) throws Exception {
		Path src = Paths.get(Cgac.class.getResource("/it/demo").toURI());
		Path dst = dir.toPath().resolve("demo");
		try (Stream<Path> files = Files.walk(src)) {
			// Files.walk yields each folder before its contents, so every folder exists before its
			// files are copied in. The root itself relativizes to "" and creates dst.
			for (Path f : (Iterable<Path>) files::iterator) {
				// Resolving by string lets src sit on a different file system (such as a jar) than
				// dst.
				Files.copy(f, dst.resolve(src.relativize(f).toString()));
			}
		}
		return dst.toFile();
	}

	static File write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static byte[] read(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/** Loads a .cgb file as the class its name gives; see {@link #define}. */
	static Class<?> load(File cgb) throws Exception {
		// Only a trailing .cgb is cut off, so main.cgb defines class main.
		return define(cgb.getName().replaceFirst("\\.cgb$", ""), read(cgb));
	}

	/**
	 * Defines the class in a loader next to com.esri.gc.Builtins and links it, so the verifier
	 * checks every method (a VerifyError fails the test).
	 */
	static Class<?> define(String name, byte[] bytes) throws ClassNotFoundException {
		ClassLoader loader = new ClassLoader(Cgac.class.getClassLoader()) {
			@Override
			protected Class<?> findClass(String n) throws ClassNotFoundException {
				// Only the one class comes from these bytes. Every other name, Builtins included,
				// resolves through the parent loader first.
				if (!n.equals(name)) throw new ClassNotFoundException(n);
				return defineClass(n, bytes, 0, bytes.length);
			}
		};
		// Initializing forces linking, so the verifier runs here rather than on first call.
		return Class.forName(name, true, loader);
	}

	static boolean hasMethod(Class<?> cls, String name) {
		for (Method m : cls.getDeclaredMethods()) {
			if (m.getName().equals(name)) return true;
		}
		return false;
	}

	/** The string values of the class annotation named annotation whose argument name is key. */
	static List<String> annotation(Class<?> cls, String annotation, String key) {
		List<String> values = new ArrayList<>();
		for (CGAAnnotation a : cls.getAnnotation(CGAAnnotations.class).value()) {
			if (!a.name().equals(annotation)) continue;
			for (int i = 0; i < a.names().length; i++) {
				// names and svals are parallel arrays, so a key and its value share an index.
				if (a.names()[i].equals(key)) values.add(a.svals()[i]);
			}
		}
		return values;
	}

	/** How often the class calls each method, by method name; "ldc:" + s counts string loads. */
	static Map<String, Integer> calls(byte[] cgb) {
		Map<String, Integer> calls = new HashMap<>();
		new ClassReader(cgb).accept(new ClassVisitor(Opcodes.ASM9) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
				return new MethodVisitor(Opcodes.ASM9) {
					@Override
					public void visitMethodInsn(int op, String owner, String n, String d, boolean itf) {
						// Calls are counted by simple name alone. Same-named methods of any owner
						// or descriptor add up.
						calls.merge(n, 1, Integer::sum);
					}

					@Override
					public void visitLdcInsn(Object value) {
						if (value instanceof String) calls.merge("ldc:" + value, 1, Integer::sum);
					}
				};
			}
		}, 0);
		return calls;
	}
}
