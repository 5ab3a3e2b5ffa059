package com.procedural.lang.cga.parser;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

/**
 * Helpers for the trees that CGAParser builds (see CGA.g for their shapes).
 */
public final class TreeUtilities {

	/**
	 * Shared, since a zero-length array cannot be changed.
	 */
	private static final Tree[] EMPTY = new Tree[0];

	private static final String ATTR = "attr";
	private static final String CONST = "const";

	private TreeUtilities() {
	}

	/**
	 * A node made by the compiler rather than the parser. It takes the position and token range
	 * of its base, so regions computed for it still point into the source.
	 */
	public static class Synthetic extends CommonTree {

		/** A placeholder with empty text and no position. */
		public Synthetic() {
			// Token type 0 with empty text.
			super(new CommonToken(0, ""));
		}

		/** A node at the position of base; base may be null. */
		public Synthetic(Tree base, String text, int type) {
			super(new CommonToken(type, text));
			if (base != null) {
				token.setLine(base.getLine());
				token.setCharPositionInLine(base.getCharPositionInLine());
				// The token range is copied too, so regions built from start and stop indexes
				// cover base's tokens.
				setTokenStartIndex(base.getTokenStartIndex());
				setTokenStopIndex(base.getTokenStopIndex());
			}
		}

		/**
		 * A node offset characters into base's text, e.g. the name inside "\r\nattr x". A
		 * negative offset means base's own position.
		 */
		public Synthetic(Tree base, int offset, String text, int type) {
			// With an offset of 0 or less, move walks nothing and base's position stays.
			this(base, text, type);
			if (base != null)
				move(base.getText(), offset);
		}

		/** A node offset characters into the text of a stream token. */
		public Synthetic(Token base, int offset, String text, int type) {
			// Cannot delegate to the Tree form because base is a stream token; its single index
			// becomes both the start and the stop.
			super(new CommonToken(type, text));
			if (base != null) {
				token.setLine(base.getLine());
				token.setCharPositionInLine(base.getCharPositionInLine());
				setTokenStartIndex(base.getTokenIndex());
				setTokenStopIndex(base.getTokenIndex());
				move(base.getText(), offset);
			}
		}

		/** A copy of a stream token: same type, text, position and index. */
		public Synthetic(Token base) {
			// The CommonToken copy constructor takes over type, text, line, column and token
			// index.
			super(new CommonToken(base));
		}

		/**
		 * Walks offset characters of text from the current position. "\r\n" counts as one line
		 * break, so the offset is the one in the source before preprocessing.
		 */
		private void move(String text, int offset) {
			// A token without a position (column below 0) stays unplaced.
			if (text == null || token.getCharPositionInLine() < 0)
				return;
			int line = token.getLine();
			int col = token.getCharPositionInLine();
			// Also stops at the end of text, so an offset past the end lands just after its last
			// character.
			for (int i = 0, n = 0; i < text.length() && n < offset; i++) {
				char c = text.charAt(i);
				if (c == '\r')
					continue;
				if (c == '\n') {
					line++;
					col = 0;
				} else {
					col++;
				}
				n++;
			}
			token.setLine(line);
			token.setCharPositionInLine(col);
		}
	}

	/** The children in order; empty for a leaf or null. */
	public static Tree[] getChildren(Tree tree) {
		// Null is accepted, so callers can loop without a check.
		if (tree == null || tree.getChildCount() == 0)
			return EMPTY;
		Tree[] result = new Tree[tree.getChildCount()];
		for (int i = 0; i < result.length; i++)
			result[i] = tree.getChild(i);
		return result;
	}

	/**
	 * The text without surrounding white space. For a definition name this drops the line
	 * break and an attr/const qualifier but keeps a style: "\r\n  attr S$h" gives "S$h".
	 */
	public static String stripText(Tree tree) {
		String text = tree.getText();
		if (text == null)
			return "";
		text = text.trim();
		// Only DEFNAME nodes lose the qualifier; other node types are just trimmed.
		if (tree.getType() == CGAParser.DEFNAME) {
			String qualifier = qualifier(text);
			if (qualifier != null)
				text = text.substring(qualifier.length()).trim();
		}
		return text;
	}

	public static boolean isAttribute(Tree tree) {
		return tree != null && tree.getType() == CGAParser.DEFNAME && ATTR.equals(qualifier(tree.getText()));
	}

	public static boolean isConst(Tree tree) {
		return tree != null && tree.getType() == CGAParser.DEFNAME && CONST.equals(qualifier(tree.getText()));
	}

	// "attr" or "const" when text (after white space) starts with it and a blank follows
	private static String qualifier(String text) {
		if (text == null)
			return null;
		text = text.trim();
		for (String q : new String[] { ATTR, CONST }) {
			// Only a space or tab counts as the blank. "attr" alone, "attrs x" or "attr\nx" gives
			// null.
			if (text.startsWith(q) && text.length() > q.length()
					&& (text.charAt(q.length()) == ' ' || text.charAt(q.length()) == '\t'))
				return q;
		}
		return null;
	}

	/** The style of a name written "Style$name", or null. */
	public static String getStyle(Tree tree) {
		// Splits at the first '$', so "A$B$c" gives "A"; a name without '$' gives null.
		String name = stripText(tree);
		int idx = name.indexOf('$');
		return idx < 0 ? null : name.substring(0, idx);
	}

	/** The largest token index in the subtree, or -1 if it has none. */
	public static int getTokenEndIndexFull(Tree tree) {
		if (tree == null)
			return -1;
		// Either index of a node may be the larger, and either may be -1.
		int end = Math.max(tree.getTokenStartIndex(), tree.getTokenStopIndex());
		for (int i = 0; i < tree.getChildCount(); i++)
			end = Math.max(end, getTokenEndIndexFull(tree.getChild(i)));
		return end;
	}

	/** Gives a token without position (an imaginary node's) the position of a source token. */
	public static void copyTokenPosition(Token from, Token to) {
		to.setLine(from.getLine());
		to.setCharPositionInLine(from.getCharPositionInLine());
		// Character start and stop indexes exist only on CommonToken; other tokens get just line
		// and column.
		if (from instanceof CommonToken && to instanceof CommonToken) {
			((CommonToken) to).setStartIndex(((CommonToken) from).getStartIndex());
			((CommonToken) to).setStopIndex(((CommonToken) from).getStopIndex());
		}
	}

	/**
	 * Parses source that is already preprocessed, e.g. "\r\nattr S$x = 0". The result is the
	 * nil root (or EOF for empty source); any syntax error throws.
	 */
	public static Tree toTree(final String source) throws RecognitionException {
		// reportError is overridden so the first error throws instead of being printed and
		// recovered from.
		CGALexer lexer = new CGALexer(new ANTLRStringStream(source)) {
			public void reportError(RecognitionException e) {
				// Unchecked, so it escapes the generated rule methods, which catch
				// RecognitionException to recover.
				throw error(source, e);
			}
		};
		CGAParser parser = new CGAParser(new CommonTokenStream(lexer)) {
			public void reportError(RecognitionException e) {
				throw error(source, e);
			}
		};
		// cga is the parser's start rule.
		return (Tree) parser.cga().getTree();
	}

	private static IllegalArgumentException error(String source, RecognitionException e) {
		// The source is escaped so the message stays on one line, e.g. '\r\nattr x ='.
		IllegalArgumentException result = new IllegalArgumentException("Syntax error at " + e.line + ":"
				+ e.charPositionInLine + " in '" + escape(source) + "'");
		// Keeps the RecognitionException for callers that want its token.
		result.initCause(e);
		return result;
	}

	/** One node a line, indented by depth: type, text, token range and position. */
	public static String toFullTree(Tree tree) {
		StringBuilder result = new StringBuilder();
		toFullTree(tree, 0, result);
		return result.toString();
	}

	private static void toFullTree(Tree tree, int depth, StringBuilder result) {
		// Two spaces of indent per level.
		for (int i = 0; i < depth; i++)
			result.append("  ");
		if (tree == null) {
			result.append("null\n");
			return;
		}
		// Example line: "12 'x' [3..3] 2:5", meaning type, text, token range, then line and
		// column.
		result.append(tree.getType()).append(" '").append(escape(tree.getText())).append("' [")
				.append(tree.getTokenStartIndex()).append("..").append(tree.getTokenStopIndex()).append("] ")
				.append(tree.getLine()).append(':').append(tree.getCharPositionInLine()).append('\n');
		for (int i = 0; i < tree.getChildCount(); i++)
			toFullTree(tree.getChild(i), depth + 1, result);
	}

	private static String escape(String text) {
		// Null gives the text "null"; line breaks become visible escapes.
		return text == null ? "null" : text.replace("\r", "\\r").replace("\n", "\\n");
	}
}
