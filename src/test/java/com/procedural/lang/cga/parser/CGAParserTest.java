/*
 * Tests the generated CGA lexer and parser and the compile steps before code generation.
 * tokenNumbers pins the token type numbers that callers switch on. importShape checks the tree
 * built for an import. The compile helper runs two passes on one environment: an empty ":cgalib"
 * pass, then the source in a "Default" style. everyForm and brokenDefinition then count the
 * problems and definitions that result.
 */
package com.procedural.lang.cga.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.gc.Builtins;
import com.esri.lang.cga.CGACompiler;
import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAFileResolver;
import com.esri.lang.cga.CGAProblem;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.backend.ByteCodeBackend;

import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.Tree;
import org.corebounce.io.XFile;
import org.junit.Test;

public class CGAParserTest {

	/** The callers switch on these numbers. */
	@Test
	public void tokenNumbers() {
		// Sixty-two token types are listed in grammar order, so each must equal its index plus 4.
		int[] types = { CGAParser.DEFNAME, CGAParser.ID, CGAParser.VERSION, CGAParser.STRING, CGAParser.IMPORT,
				CGAParser.LPAREN, CGAParser.RPAREN, CGAParser.STYLE, CGAParser.EXTENDS, CGAParser.ANNOTATION,
				CGAParser.ASSIGN, CGAParser.ELSE, CGAParser.ARROW, CGAParser.PERCENT, CGAParser.COLON, CGAParser.CASE,
				CGAParser.PUSH, CGAParser.POP, CGAParser.NIL, CGAParser.SPLIT, CGAParser.COMP, CGAParser.SETBACK,
				CGAParser.SHAPEL, CGAParser.SHAPEU, CGAParser.SHAPEO, CGAParser.SCATTER, CGAParser.SCALE,
				CGAParser.TRANSLATE, CGAParser.SETUPPROJECTION, CGAParser.TILEUV, CGAParser.SET, CGAParser.SEL,
				CGAParser.STAR, CGAParser.BAR, CGAParser.OR, CGAParser.AND, CGAParser.EQ, CGAParser.NEQ, CGAParser.NOT,
				CGAParser.GT, CGAParser.GE, CGAParser.LT, CGAParser.LE, CGAParser.BOOL, CGAParser.PLUS, CGAParser.MINUS,
				CGAParser.SLASH, CGAParser.MOD, CGAParser.REL, CGAParser.FLT, CGAParser.RATIO, CGAParser.NUMBER,
				CGAParser.NEG, CGAParser.PCOND, CGAParser.COND, CGAParser.CONDITIONS, CGAParser.OPSEQ,
				CGAParser.NOSIZE, CGAParser.CASES, CGAParser.COMBINE_COLON, CGAParser.COMBINE_ASSIGN,
				CGAParser.STACKED };
		// In ANTLR 3, types 0 to 3 are reserved, so tokenNames[i + 4] is the name at each listed
		// slot. For example, at i = 0 DEFNAME must be 4 and tokenNames[4] is the failure message.
		// The last, STACKED, must be 65.
		for (int i = 0; i < types.length; i++)
			assertEquals(CGAParser.tokenNames[i + 4], i + 4, types[i]);
		// WS is checked apart from the list because it lies past it, at 73.
		assertEquals(73, CGAParser.WS);
		assertEquals("WS", CGAParser.tokenNames[73]);
	}

	@Test
	public void importShape() throws RecognitionException {
		// The leading line break matches preprocessed text, which always starts with a line break.
		String source = "\nimport x (S1, S2) : \"b.cga\" (a, b = 3)\n";
		CGAParser parser = new CGAParser(new CommonTokenStream(new CGALexer(new ANTLRStringStream(source))));
		Tree tree = (Tree) parser.cga().getTree();
		// An argument with no value prints as "(= a)", and one with a default prints as "(= b 3)".
		assertEquals("(import x S1 S2 \"b.cga\" ( (= a) (= b 3) ))", tree.getChild(0).toStringTree());
	}

	/**
	 * Uses every grammar form at least once. "Scat -->" is an empty rule that is later defined in
	 * full, so ten rule names are defined. The attrs, the const and f, g and h make six further
	 * definitions.
	 */
	private static final String ALL = """
			version "2009.1"
			@Range(0, 20)
			attr height = 10
			@Range(min = 0, max = 20)
			attr width = 5
			const w = 2
			f(x) = x * w + 1
			g(s) = case s == "a" : 1 else : 2
			h(a, b) = -a + (b - 2) % 3 / 4 > 0 && !(a <= b) || a >= b && a < b || "x" + a != "y"
			Scat -->
			Lot --> s('1, height, '1) Mass
			Mass --> comp(f) { top : Roof | side = Facade }
			Facade --> split(y) { ~3 : Floor }*
			Floor --> split(x) { '0.3 : Window | ~1 : Wall | { '0.5 : Wall }* }*
			Window --> case height > 5 : print(height) Wall else : NIL
			Roof --> 30% : Wall 50% : Wall else : Wall
			Wall --> [ t(0, 0, '0.5) extrude(f(1)) ] set(height, g("a")) print(h(1, 2)) Back
			Back --> setback(2) { front : Wall | remainder : Shapes }
			Shapes --> shapeL(3, 4) { shape : NIL | remainder = Scat }
			Scat --> scatter(surface, 10, uniform) { NIL } split(sel("x")) { 1 : NIL }
			style Night extends Default
			Night$height = 3
			""";

	@Test
	public void everyForm() throws Exception {
		CGAEnvironment env = compile(ALL);
		// the only error allowed: no builtin p(float), which ProbabilityLiteral calls for 30%
		for (CGAProblem problem : env.getProblems().getAll(CGAProblem.ERROR))
			assertTrue(problem.toString(), problem.getMessage().endsWith(" p(a:float)"));
		// There are ten distinct rule names; Scat counts once even though it appears twice.
		assertEquals(10, defined(env, "Default", Style.M_TYPE, Style.RULE)); // every rule, the forward one completed
		assertEquals(6, defined(env, "Default", Style.M_TYPE, Style.FUNC) - 1); // functions besides streetWidth
		// "Night$height = 3" gives the style Night its own declared height, looked up with arity
		// 0.
		assertTrue(env.getStyle("Night").getDeclaredDefinition("height", 0) != null);
	}

	@Test
	public void brokenDefinition() throws Exception {
		CGAEnvironment env = compile("A --> C\nB --> split(x) { ~1 : C | }\nC --> NIL\n");
		List<CGAProblem> errors = new ArrayList<>(env.getProblems().getAll(CGAProblem.ERROR));
		// The broken line gives exactly one error, with no further errors after it.
		assertEquals(errors.toString(), 1, errors.size());
		assertTrue(errors.get(0).getCause() instanceof RecognitionException);
		assertEquals(2, errors.get(0).getLineOneBased());
		Style style = env.getStyle("Default");
		// Parsing goes on after the broken definition: A and C are still declared and only B is
		// lost.
		assertTrue(style.getDeclaredDefinition("A", 0) != null && style.getDeclaredDefinition("C", 0) != null);
		assertTrue(style.getDeclaredDefinition("B", 0) == null);
	}

	/** What CGAC.compile does before code generation, with an empty library. */
	private static CGAEnvironment compile(String source) throws Exception {
		// The resolver gets an empty map and the temporary directory as its root, so no library
		// files are found.
		CGAFileResolver resolver = new CGAFileResolver(new HashMap<>(), XFile.get(System.getProperty("java.io.tmpdir")));
		CGAEnvironment env = new CGAEnvironment(resolver, ByteCodeBackend.getBackend(Builtins.class), "test.cga", source);
		// The first pass compiles empty source into the ":cgalib" style, which stands for the
		// library.
		env.setStyle(Style.createSyntheticStyle(":cgalib"));
		CGACompiler.compile(env, "");
		// Clears the first pass's tokens before the source is compiled into "Default".
		env.clearTokens();
		env.setStyle(Style.createSyntheticStyle("Default"));
		CGACompiler.compile(env, source, true);
		return env;
	}

	private static int defined(CGAEnvironment env, String style, int mask, int value) {
		// Counts only the definitions declared in the named style that are selected by mask and
		// value.
		return env.getStyle(style).getDeclaredDefinitions(mask, value).size();
	}
}
