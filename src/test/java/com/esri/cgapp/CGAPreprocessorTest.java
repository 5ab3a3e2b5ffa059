package com.esri.cgapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CGAPreprocessorTest {

	private static String blanks(int n) {
		return " ".repeat(n);
	}

	@Test
	public void blanksCommentsAndMarksDefinitions() {
		// the text gains a leading line break; '\r' becomes a blank; each top-level definition gets a
		// '\r' before the line break that precedes it
		String cga = "attr height = 10 // wall = 3\r\n/* a = 1\n   b = 2 */\nLot --> extrude(height) Mass\r\nf(x, y) = x * y\n";
		// Comment widths stay: " // wall = 3" is 12 characters, plus its blanked '\r' makes 13;
		// the block comment's lines give 8 and 11.
		assertEquals("\r\nattr height = 10" + blanks(13) + "\n" + blanks(8) + "\n" + blanks(11)
				+ "\r\nLot --> extrude(height) Mass \r\nf(x, y) = x * y\n", CGAPreprocessor.preprocess(cga));
	}

	@Test
	public void markersOnlyBeforeTopLevelDefinitions() {
		// not for named annotation arguments, not inside braces (braces in strings and comments do not
		// count), not for ==, <=, >= and !=; an indented const is still at line start
		String cga = "@Range(min=0, max=10)\n  const c = 1\nstyle S {\n x = \"}\" // {\n y = 1\n}\nz = 2\nA -->\n"
				+ "  case c == 1 : B\n  case c <= 1 || c >= 2 || c != 3 : B\n  else : B\n";
		// The annotation line gets no marker, the const after it does; "// {" becomes 5 blanks, so
		// its brace opens no block.
		assertEquals("\n@Range(min=0, max=10)\r\n  const c = 1\nstyle S {\n x = \"}\"" + blanks(5) + "\n y = 1\n}\r\nz = 2\r\nA -->\n"
				+ "  case c == 1 : B\n  case c <= 1 || c >= 2 || c != 3 : B\n  else : B\n", CGAPreprocessor.preprocess(cga));
	}
}
