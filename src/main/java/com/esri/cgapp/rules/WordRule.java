/*
 * Matches a word described by an IWordDetector, optionally only at one column, and looks it up in
 * a word table. A word whose preceding character also belongs to a word is not looked up.
 */
package com.esri.cgapp.rules;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;

public class WordRule implements IRule {

	/** Internal setting for the un-initialized column constraint */
	protected static final int UNDEFINED= -1;
	
	protected IWordDetector fDetector;

	protected IToken fDefaultToken;

	protected int fColumn= UNDEFINED;

	protected Map<String, IToken> fWords = new HashMap<String, IToken>();

	private StringBuffer fBuffer = new StringBuffer();

	public WordRule(IWordDetector detector) {
		this(detector, Token.UNDEFINED);
	}

	public WordRule(IWordDetector detector, IToken defaultToken) {

		this.fDetector = detector;
		this.fDefaultToken = defaultToken;
	}

	public void addWord(String word, IToken token) {
		fWords.put(word, token);
	}

	public void setColumnConstraint(int column) {
		if (column < 0)
			column = UNDEFINED;
		fColumn = column;
	}

	@Override
	public IToken evaluate(ICharacterScanner scanner) {
		
		// Steps back and rereads to learn the preceding character, then reads the candidate first
		// character; the unread at the end undoes that read on a miss.
		scanner.unread();
		char c = (char) scanner.read();
		int ci = scanner.read();
		
		if (fDetector.isWordStart((char) ci)) {

			// The column has already advanced past the first character, hence the minus one.
			if ((fColumn == UNDEFINED) || (fColumn == scanner.getColumn() - 1)) {

				fBuffer.setLength(0);

				do {
					fBuffer.append((char) ci);
					ci = scanner.read();
				} while (ci != ICharacterScanner.EOF && fDetector.isWordPart((char) ci));
				
				scanner.unread();

				// check also the previous char to not be part of word
				if(!fDetector.isWordPart(c) && !fDetector.isWordStart(c) ) {
				
					IToken token= fWords.get(fBuffer.toString());
					if (token != null)
						return token;
				}
				// With an undefined default the word is unread so other rules can retry it. For
				// example, at "xfoo" scanned from 'f', 'x' is a word part, so "foo" is never
				// looked up.
				if (fDefaultToken.isUndefined())
					unreadBuffer(scanner);

				return fDefaultToken;
			}
		}

		scanner.unread();
		return Token.UNDEFINED;
	}

	protected void unreadBuffer(ICharacterScanner scanner) {
		for (int i = fBuffer.length() - 1; i >= 0; i--)
			scanner.unread();
	}
}
