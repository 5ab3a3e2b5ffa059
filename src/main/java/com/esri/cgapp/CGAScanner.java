/*
 * Tokenizes CGA source for syntax coloring with JFace rules tried in a fixed order: whitespace,
 * then annotations starting with '@', then identifiers, which a combined word rule classifies
 * through three matchers. Keywords are loaded once in the constructor. The function and operation
 * matchers start empty and are refilled on each setWords call, so until then only keywords are
 * recognized. ContentType describes comment and string regions with their delimiters and colors.
 */
package com.esri.cgapp;

import com.esri.cgapp.rules.CombinedWordRule;
import com.esri.cgapp.rules.WordRule;
import com.esri.lang.cga.ast.ITypedNode;
import com.esri.lang.cga.ast.Signature;

import java.util.BitSet;
import java.util.Collection;

import org.corebounce.rcp.ColorRegistry;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IWhitespaceDetector;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.swt.graphics.RGB;

public final class CGAScanner extends RuleBasedScanner {
	
	private static final BitSet IDSTART = TextUtilities.bitSet("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_");
	/**
	 * Digits, '.' and '$' may follow the first character but cannot begin an identifier, because
	 * the static block adds only the start characters to this set. So "a.b1" is one word, while
	 * "1a" does not start one.
	 */
	private static final BitSet IDPART = TextUtilities.bitSet("0123456789.$");
	
	static {
		IDPART.or(IDSTART);
	}
	
	public static boolean isIdStart(char c) {
		// BitSet.get returns false for any index never set, so characters outside the listed ASCII
		// set are never identifier characters.
		return IDSTART.get(c);
	}

	public static boolean isIdPart(char c) {
		return IDPART.get(c);
	}
	
	public static boolean isWhitespace(char c) {
		return Character.isWhitespace(c);
	}

	public static final String[] KEYWORDS = {
		"style","extends","version","import","attr","const","true","false","case"
		,"else","NIL","sel","bool","float","str"
	};

	public static final Signature STREET_WIDTH = Signature.function(ITypedNode.Type.FLOAT, "streetWidth", ITypedNode.Type.FLOAT);
	public static final String GET_OBJ_ATTR = "getObjectAttr";
	public static final String DELTA = "elevationDelta";
	public static final String ELEVATION = "elevation";
	
	public static final Signature[] IMPLICITS = {STREET_WIDTH};
		
	public static final RGB COMMENT = new RGB(63, 95, 192);
	public static final RGB SL_COMMENT = new RGB(63, 127, 95);
	public static final RGB STRING = new RGB(42, 0, 255);

	/**
	 * Each token is a single static instance shared by every scanner, and it is built with a null
	 * foreground color.
	 */
	public static Token DEFAULT = new Token(new TextAttribute(null));
	public static Token KEYWORD = new Token(new TextAttribute(null));
	public static Token ATTR = new Token(new TextAttribute(null));
	public static Token CONSTANT = new Token(new TextAttribute(null));
	public static Token FUNCTION = new Token(new TextAttribute(null));
	public static Token ANNOTATION = new Token(new TextAttribute(null));
	public static Token BULTIN_FUNCTION = new Token(new TextAttribute(null));
	public static Token OPERATION = new Token(new TextAttribute(null));
	public static Token BULTIN_OPERATION = new Token(new TextAttribute(null));

	static class AnnotationDetector implements IWordDetector {

		@Override
		public boolean isWordStart(char c) {
			return (c == '@');
		}

		@Override
		public boolean isWordPart(char c) {
			// An annotation runs from '@' to the first newline, carriage return or '('. So
			// "@Range(0,1)" yields "@Range", but "@Hidden x" takes the rest of the line, spaces
			// included.
			return !(c == '\n' || c == '\r' || c == '(');
		}
	}
	
	public static class WordDetector implements IWordDetector {

		@Override
		public boolean isWordPart(char c) {
			return isIdPart(c);
		}

		@Override
		public boolean isWordStart(char c) {
			return isIdStart(c);
		}
	}
	
	public static class CGAWhitespaceDetector implements IWhitespaceDetector {

		public boolean isWhitespace(char c) {
			return CGAScanner.isWhitespace(c);
		}
	}
		
	public enum ContentType {
		CGA_COMMENT(COMMENT, "/*", "*/"), 
		CGA_SL_COMMENT(SL_COMMENT, "//", "#"), 
		CGA_STRING(STRING, "\"", "\"");
		
		
		private Token namedToken;
		
		private Token attrToken;
		
		private String start;
		
		private String end;
		
		private RGB color;
		
		ContentType(RGB color, String start, String end) {
			// The token's data is the constant's own name, such as "CGA_STRING".
			this.namedToken =  new Token(name());
			this.color = color;
			this.start = start;
			this.end = end;
		}

		public Token getNamedToken() {
			return namedToken;
		}

		public Token getAttrToken() {
			// Built on the first call and reused afterwards, so ColorRegistry is asked for the
			// color only once per constant.
			if (attrToken == null)
				attrToken = new Token(new TextAttribute(ColorRegistry.getSWTColor(color)));
			return attrToken;
		}

		public String getStart() {
			return start;
		}

		public String getEnd() {
			return end;
		}
	}
	
	private CombinedWordRule.WordMatcher keywordsMatcher = new CombinedWordRule.WordMatcher();
	private CombinedWordRule.WordMatcher functionsMatcher = new CombinedWordRule.WordMatcher();
	private CombinedWordRule.WordMatcher operationsMatcher = new CombinedWordRule.WordMatcher();
	
	public CGAScanner() {
		
		CombinedWordRule rule = new CombinedWordRule(new WordDetector(), DEFAULT);
		WordRule annotationRule = new WordRule(new AnnotationDetector(),ANNOTATION);
		
		for (String s : KEYWORDS) {
			keywordsMatcher.addWord(s, KEYWORD);
		}
		
		rule.addWordMatcher(keywordsMatcher);
		rule.addWordMatcher(functionsMatcher);
		rule.addWordMatcher(operationsMatcher);
		
		// RuleBasedScanner tries these rules in array order and returns the first defined token,
		// so whitespace is consumed before the annotation and identifier rules run.
		setRules(new IRule[] {
				new WhitespaceRule(new CGAWhitespaceDetector()),
				annotationRule,
				rule
		});
	}
	
	public void setWords(Collection<String> functions, Collection<String> constants, Collection<String> builtinFunctions, Collection<String> operations) {
		
		// Only these two matchers are cleared, so keywords persist. Constants and builtin
		// functions share functionsMatcher, so each call replaces all three of those sets. A null
		// collection throws NullPointerException in the loops below after the clearing has already
		// happened.
		functionsMatcher.clearWords();
		operationsMatcher.clearWords();
		
		for (String s : functions)
			functionsMatcher.addWord(s, FUNCTION);

		for (String s : constants)
			functionsMatcher.addWord(s, CONSTANT);

		for (String s : builtinFunctions)
			functionsMatcher.addWord(s, BULTIN_FUNCTION);

		for (String s : operations) 
			operationsMatcher.addWord(s, OPERATION);
	}
}
