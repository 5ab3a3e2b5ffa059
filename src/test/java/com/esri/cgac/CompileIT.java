/*
 * Each test gets a fresh temporary folder holding a copy of the demo project, runs bin/cgac on it
 * with different options, and checks what is written. Every .cgb is loaded through Cgac.load,
 * which defines and verifies it, and then its methods and annotations are inspected; Cgac.calls
 * counts method calls and string constants in the bytecode to tell optimisation settings apart.
 * .rpk output is unpacked by the rpk helper, and .cpp output is parsed back into class bytes.
 * Console text is matched for problem positions and missing files, and a failed compile must leave
 * no .cgb behind.
 */
package com.esri.cgac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Compiling rule files with bin/cgac: .cgb, .rpk and .cpp output, options, errors, imports. */
public class CompileIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Root of this test's temporary folder; the project copy lives at dir/demo, and every relative
	 * path given to bin/cgac is taken against it.
	 */
	private File dir;

	@Before
	public void copyProject() throws Exception {
		// The rule gives each test a new, empty folder, so the project is copied again each time
		// and files one test writes (bad.cga, uselib.cga, missing.cga) are not seen by another.
		dir = tmp.getRoot();
		Cgac.copyProject(dir);
	}

	private File file(String path) {
		return new File(dir, path);
	}

	@Test
	public void compilesToOutFolderBesideSourceAndProjectFolder() throws Exception {
		// Only main.cgb appears in the output folder, so the lib.cga that main imports is not
		// compiled along with it.
		Cgac.run(dir, "-out", "out", "demo/rules/main.cga");
		assertEquals(List.of("main.cgb"), Arrays.asList(file("out").list()));
		Class<?> main = Cgac.load(file("out/main.cgb"));
		// Rules and attributes become methods named after their style and their own name, here
		// Default.
		assertTrue(Cgac.hasMethod(main, "Default$Lot") && Cgac.hasMethod(main, "Default$f"));
		assertEquals(List.of("1.0.0"), Cgac.annotation(main, "@_VERSION", "cgac"));
		assertEquals(List.of("2009.1"), Cgac.annotation(main, "@_VERSION", "cga"));

		// Without -out, the .cgb is written next to its source.
		Cgac.run(dir, "demo/rules/main.cga");
		Cgac.load(file("demo/rules/main.cgb"));

		// all output goes to the folder of the first file collected, here assets/box.obj
		Cgac.run(dir, "demo");
		// c.cga comes from extra and imp.cga from rules/sub, yet with a folder as input every .cgb
		// is loaded from assets.
		for (String name : new String[] { "c", "imp", "lib", "main" }) {
			Cgac.load(file("demo/assets/" + name + ".cgb"));
		}
	}

	@Test
	public void problemsAreListedWithTheirPositionsAndNoClassIsWritten() throws Exception {
		String src = "version \"2009.1\"\nA --> B\nB --> split(x) { : }\nf = \"s\" + 1 * \"t\"\nA --> C\n";
		File bad = Cgac.write(file("demo/rules/bad.cga"), src);
		String out = Cgac.run(dir, "-out", "out", "demo/rules/bad.cga");
		int colon = src.indexOf(": }"), times = src.indexOf("* \"t\""), dup = src.lastIndexOf("A -->");
		assertTrue(out, out.contains(bad.getCanonicalPath() + ":3:" + colon + ":" + (colon + 1) + ": No Viable Alt (:) - ERROR\n"));
		assertTrue(out, out.contains(bad.getCanonicalPath() + ":4:" + times + ":" + (times + 1) + ":No such function:float *(a:float,b:str) - ERROR\n"));
		// a problem on a definition's name is on the name's line
		assertTrue(out, out.contains(bad.getCanonicalPath() + ":5:" + dup + ":" + (dup + 3) + ":Duplicate Rule 'A' - ERROR\n"));
		assertFalse(file("out/bad.cgb").exists());
		assertEquals(1, Cgac.exit);
	}

	@Test
	public void projectAndLibraryOptions() throws Exception {
		// a file outside a rules folder compiles only with -prj
		String out = Cgac.run(dir, "-out", "o1", "demo/extra/c.cga");
		// The file exists, but outside a rules folder it is reported as not found unless a project
		// is named.
		assertTrue(out, out.contains("File not found: " + file("demo/extra/c.cga").getCanonicalPath()));
		// -prj demo makes demo the project, so extra/c.cga is accepted.
		Cgac.run(dir, "-prj", "demo", "-out", "o2", "demo/extra/c.cga");
		Cgac.load(file("o2/c.cgb"));

		// a function of the -cgalib file
		Cgac.write(file("mylib.cga"), "twice(x) = x * 2\n");
		Cgac.write(file("demo/rules/uselib.cga"), "A --> extrude(twice(2)) B\nB --> NIL\n");
		// Without -cgalib, twice is unknown; its return type shows as "?" and nothing is written.
		out = Cgac.run(dir, "-out", "o3", "demo/rules/uselib.cga");
		assertTrue(out, out.contains("No such function:? twice(a:float) - ERROR"));
		assertFalse(file("o3/uselib.cgb").exists());
		Cgac.run(dir, "-cgalib", "mylib.cga", "-out", "o4", "demo/rules/uselib.cga");
		// With -cgalib the library function is compiled into the class itself, as a method named
		// twice.
		assertTrue(Cgac.hasMethod(Cgac.load(file("o4/uselib.cgb")), "twice"));
	}

	@Test
	public void optimisationOptions() throws Exception {
		Map<String, byte[]> cgb = new HashMap<>();
		// Each option set writes to its own folder, named "o" plus the options with spaces
		// removed: "-Ono -Oca" gives "o-Ono-Oca", and "" gives "o". Trimming removes the space
		// before "-out" when the options are empty, so splitting on single spaces yields no empty
		// argument.
		for (String opts : new String[] { "", "-Ono", "-Ono -Oca", "-Ono -Oin", "-Ono -Ondc", "-Ono -Oall" }) {
			String o = "o" + opts.replace(" ", "");
			String[] args = (opts + " -out " + o + " demo/rules/main.cga").trim().split(" ");
			Cgac.run(dir, args);
			// Every variant is loaded, and so verified, before its bytes are compared.
			Cgac.load(file(o + "/main.cgb"));
			cgb.put(opts, Cgac.read(file(o + "/main.cgb")));
		}
		// -Ono clears the default (all on), later flags add back
		assertArrayEquals(cgb.get(""), cgb.get("-Ono -Oall"));
		// all is the default build, none the build with every optimisation off. Map.get gives null
		// for a name never seen, so the comparisons below need _$getHandle and valueOf present in
		// the maps they unbox.
		Map<String, Integer> all = Cgac.calls(cgb.get("")), none = Cgac.calls(cgb.get("-Ono"));
		// attribute caching: more cached look-ups
		assertTrue(all.get("_$getHandle") > none.get("_$getHandle"));
		// Adding -Oca alone brings the _$getHandle count back to the default's.
		assertEquals(all.get("_$getHandle"), Cgac.calls(cgb.get("-Ono -Oca")).get("_$getHandle"));
		// inlining: constant selectors are enum fields, not valueOf calls
		assertEquals(null, all.get("valueOf"));
		assertTrue(none.get("valueOf") > 0);
		assertEquals(null, Cgac.calls(cgb.get("-Ono -Oin")).get("valueOf"));
		// dead code: sel("top") keeps only its argument
		assertEquals(null, all.get("sel"));
		// With optimisations off, exactly one sel call stays in the class.
		assertEquals(Integer.valueOf(1), none.get("sel"));
		assertEquals(null, Cgac.calls(cgb.get("-Ono -Ondc")).get("sel"));
	}

	@Test
	public void importsResolveRelativeInRulesFolderProjectAndAbsolute() throws Exception {
		Cgac.write(file("demo/rules/missing.cga"), "import m : \"nope.cga\"\nA --> NIL\n");
		// Four files in one run, one of them with a bad import; the other three are still written
		// and can be loaded below.
		String out = Cgac.run(dir, "-out", "o", "demo/rules/main.cga", "demo/extra/c.cga", "demo/rules/sub/imp.cga",
				"demo/rules/missing.cga");
		// relative to the importing file
		assertEquals(List.of("lib.cga"), Cgac.annotation(Cgac.load(file("o/main.cgb")), "_$IMPORTS", "path"));
		// in the rules folder
		assertEquals(List.of("rules/lib.cga"), Cgac.annotation(Cgac.load(file("o/c.cgb")), "_$IMPORTS", "path"));
		// relative to the project (extra/c.cga, which imports rules/lib.cga), and /demo/rules/lib.cga
		assertEquals(List.of("extra/c.cga", "rules/lib.cga", "rules/lib.cga"),
				Cgac.annotation(Cgac.load(file("o/imp.cgb")), "_$IMPORTS", "path"));
		assertTrue(out, out.contains(file("demo/rules/missing.cga").getCanonicalPath()
				+ ":1:11:21:The file 'nope.cga' could not be found. - ERROR"));
		assertFalse(file("o/missing.cgb").exists());
	}

	@Test
	public void stylesOverrideOrInheritAttributes() throws Exception {
		Cgac.run(dir, "-out", "o", "demo/rules/main.cga");
		Class<?> main = Cgac.load(file("o/main.cgb"));
		// Night redefines height but takes name over from Default, so only Default has a name
		// method.
		assertTrue(Cgac.hasMethod(main, "Default$height") && Cgac.hasMethod(main, "Night$height"));
		assertTrue(Cgac.hasMethod(main, "Default$name") && !Cgac.hasMethod(main, "Night$name"));
		// the imported style Night of lib.cga, and the import's attribute value
		assertTrue(Cgac.hasMethod(main, "Night$lib$wallColor"));
		// The attribute value set through the import is loaded as a string constant, which
		// Cgac.calls counts under "ldc:".
		assertTrue(Cgac.calls(Cgac.read(file("o/main.cgb"))).containsKey("ldc:#00ff00"));
	}

	@Test
	public void rpkArchivesTheCompiledProjectUncompressed() throws Exception {
		Cgac.run(dir, "-out", "a.rpk", "demo");
		Map<String, String> rpk = rpk(file("a.rpk"));
		// Folders are entries of their own, each rule file is stored as its .cgb instead of its
		// .cga, and .resolvemap.xml is added.
		assertEquals(new TreeSet<>(List.of(".resolvemap.xml", "assets", "assets/box.obj", "extra", "extra/c.cgb",
				"rules", "rules/lib.cgb", "rules/main.cgb", "rules/sub", "rules/sub/imp.cgb")), rpk.keySet());
		String resolveMap = rpk.get(".resolvemap.xml");
		// Rule files are keyed by their project-relative path, assets by an absolute path under
		// /demo.
		assertTrue(resolveMap, resolveMap.contains("<entry key=\"rules/main.cga\" value=\"rules/main.cga\" />"));
		assertTrue(resolveMap, resolveMap.contains("<entry key=\"/demo/assets/box.obj\" value=\"assets/box.obj\" />"));

		// a single rule file brings the project's files outside the rules folder, keyed under the project
		Cgac.run(dir, "-out", "b.rpk", "demo/rules/main.cga");
		rpk = rpk(file("b.rpk"));
		assertTrue(rpk.toString(), rpk.keySet().containsAll(List.of("rules/main.cgb", "extra/c.cgb", "assets/box.obj")));
		// assets/skip.cej is not packed, while assets/box.obj is.
		assertFalse(rpk.toString(), rpk.containsKey("assets/skip.cej"));
		assertTrue(rpk.get(".resolvemap.xml"), rpk.get(".resolvemap.xml").contains("<entry key=\"/demo/assets/box.obj\""));
	}

	/** Entry names with the text of each file, checking that every file is stored uncompressed. */
	private static Map<String, String> rpk(File archive) throws Exception {
		// A TreeMap keeps entry names sorted, so keySet can be compared with a TreeSet directly.
		Map<String, String> entries = new TreeMap<>();
		try (SevenZFile rpk = SevenZFile.builder().setFile(archive).get()) {
			for (SevenZArchiveEntry e; (e = rpk.getNextEntry()) != null;) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// Folders are entered with empty text; only files are read and checked.
				if (!e.isDirectory()) {
					// The first coder of each file must be COPY, meaning it is stored
					// uncompressed.
					assertEquals(SevenZMethod.COPY, e.getContentMethods().iterator().next().getMethod());
					byte[] buf = new byte[4096];
					// Reads until read returns 0 or -1 at the end of the current entry.
					for (int n; (n = rpk.read(buf)) > 0;) bytes.write(buf, 0, n);
				}
				entries.put(e.getName(), bytes.toString("UTF-8"));
			}
		}
		return entries;
	}

	@Test
	public void cppEmbedsTheClassWithConstantsAndSetters() throws Exception {
		// -out a.cpp also writes a.h beside it, in the same folder.
		Cgac.run(dir, "-out", "a.cpp", "demo/rules/main.cga");
		String h = new String(Cgac.read(file("a.h")), "UTF-8"), cpp = new String(Cgac.read(file("a.cpp")), "UTF-8");
		// The header declares a class named after the rule file, string constants for styles,
		// attributes and rules, and one typed setter per attribute.
		for (String decl : new String[] { "class main {", "static const wchar_t* STYLE_NIGHT;",
				"static const wchar_t* ATTR_F_HEIGHT;", "void setHeight(prt::AttributeMapBuilder* am, double value);",
				"void setLib_wallColor(prt::AttributeMapBuilder* am, const wchar_t* value);",
				"static const wchar_t* RULE_DEFAULT_LOT;" }) {
			assertTrue(decl, h.contains(decl));
		}
		assertTrue(cpp.contains("#include \"a.h\""));
		assertTrue(cpp.contains("const wchar_t* main::ATTR_S_LIB_WALLCOLOR = L\"lib.wallColor\";"));
		assertTrue(cpp.contains("\tam->setString(ATTR_S_LIB_WALLCOLOR, value);"));
		assertTrue(cpp.contains("const wchar_t* main::RULE_DEFAULT_LOT = L\"Default$Lot\";"));

		// Reads every "0x" byte followed by a comma from the CGB array on: "0x1f," adds the byte
		// 31. Only two lowercase hex digits match, so the generator must write bytes in that form.
		Matcher hex = Pattern.compile("0x([0-9a-f]{2}),").matcher(cpp.substring(cpp.indexOf("main::CGB[] = {")));
		ByteArrayOutputStream cgb = new ByteArrayOutputStream();
		while (hex.find()) cgb.write(Integer.parseInt(hex.group(1), 16));
		// The number of bytes read back must equal the CGB_SIZE the header declares.
		assertTrue(h.contains("static const size_t CGB_SIZE = " + cgb.size() + ";"));
		// The embedded bytes must define and verify as the class main.
		assertTrue(Cgac.hasMethod(Cgac.define("main", cgb.toByteArray()), "Default$Lot"));
	}
}
