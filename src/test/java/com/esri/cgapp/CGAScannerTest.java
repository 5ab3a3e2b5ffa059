/*
 * Checks how CGAScanner labels the words of a text. The scan helper runs the scanner over a whole
 * Document and prints each token found in KINDS with its text. Tokens not in that map are left out
 * of the result. The tests show that setWords takes four lists (functions, constants, builtins,
 * operations) and that a later call replaces the earlier names while the keywords stay.
 */
package com.esri.cgapp;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;

import java.util.IdentityHashMap;
import java.util.Map;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.rules.IToken;
import org.junit.Test;

public class CGAScannerTest {
	/**
	 * Keyed by identity, so only the scanner's own token objects map to a kind name; any other
	 * token is skipped by scan.
	 */
	private static final Map<IToken, String> KINDS = new IdentityHashMap<IToken, String>();
	static {
		KINDS.put(CGAScanner.KEYWORD, "KEYWORD");
		KINDS.put(CGAScanner.ANNOTATION, "ANNOTATION");
		KINDS.put(CGAScanner.ATTR, "ATTR");
		KINDS.put(CGAScanner.FUNCTION, "FUNCTION");
		KINDS.put(CGAScanner.CONSTANT, "CONSTANT");
		// The constant is used under its own spelling, and the expected strings call this kind
		// BUILTIN.
		KINDS.put(CGAScanner.BULTIN_FUNCTION, "BUILTIN");
		KINDS.put(CGAScanner.OPERATION, "OPERATION");
		KINDS.put(CGAScanner.DEFAULT, "WORD");
	}

	/** The word tokens of text as KIND(text), as an editor's damager/repairer reads them. */
	private static String scan(CGAScanner scanner, String text) {
		Document doc = new Document(text);
		// The scanner must be given a document range before nextToken; here the range covers the
		// whole text.
		scanner.setRange(doc, 0, doc.getLength());
		StringBuilder b = new StringBuilder();
		// Reads until the EOF token; whitespace, numbers and punctuation give tokens outside KINDS
		// and do not appear in the result.
		for (IToken t = scanner.nextToken(); !t.isEOF(); t = scanner.nextToken())
			if (KINDS.containsKey(t))
				b.append(KINDS.get(t)).append('(').append(text, scanner.getTokenOffset(),
						scanner.getTokenOffset() + scanner.getTokenLength()).append(") ");
		// Each token is followed by a blank, so the final blank is trimmed off.
		return b.toString().trim();
	}

	@Test
	public void keywordsAnnotationsAndWords() {
		CGAScanner scanner = new CGAScanner();
		scanner.setWords(asList("f"), asList("PI"), asList("color"), asList("extrude"));
		// The "#" is not part of a word, so "#ff0000" gives WORD(ff0000). The numbers 0 and 10
		// give no word tokens.
		assertEquals("ANNOTATION(@Range) KEYWORD(attr) WORD(height) FUNCTION(f) CONSTANT(PI) "
				+ "WORD(Lot) OPERATION(extrude) WORD(height) BUILTIN(color) WORD(Mass) WORD(ff0000)",
				scan(scanner, "@Range(0,10)\nattr height = f(PI)\nLot --> extrude(height) color(Mass) #ff0000"));
	}

	@Test
	public void setWordsReplacesNamesKeywordsStay() {
		CGAScanner scanner = new CGAScanner();
		// After this call, height is a function and extrude is an operation; the next call drops
		// both, so they scan as plain words.
		scanner.setWords(asList("height"), emptyList(), emptyList(), asList("extrude"));
		// keywords stay, and win over a name that is also a keyword
		scanner.setWords(asList("width", "else"), emptyList(), emptyList(), emptyList());
		// a word only counts from its first character: "3attr" is no keyword, "attr3" is one word
		assertEquals("WORD(height) FUNCTION(width) WORD(extrude) KEYWORD(case) KEYWORD(else) WORD(attr) WORD(attr3)",
				scan(scanner, "height width extrude case else 3attr attr3"));
	}
}
