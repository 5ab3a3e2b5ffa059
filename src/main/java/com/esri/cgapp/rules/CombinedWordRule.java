package com.esri.cgapp.rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;

/**
 * A word rule whose words live in several matchers that can be refilled independently; a word is
 * looked up in the matchers in the order they were added, and an unknown word gives the default
 * token.
 */
public class CombinedWordRule extends WordRule {

	/**
	 * One independently refillable word set. clearWords and addWord leave the other matchers as
	 * they are.
	 */
	public static class WordMatcher {

		private final Map<String, IToken> fWords = new HashMap<String, IToken>();

		public void addWord(String word, IToken token) {
			fWords.put(word, token);
		}

		public void clearWords() {
			fWords.clear();
		}
	}

	private final List<WordMatcher> fMatchers = new ArrayList<WordMatcher>();

	/**
	 * The anonymous HashMap subclass below is Serializable without a serialVersionUID.
	 */
	@SuppressWarnings("serial")
	public CombinedWordRule(IWordDetector detector, IToken defaultToken) {
		super(detector, defaultToken);
		// WordRule.evaluate looks each word up in fWords, which here asks the matchers.
		fWords = new HashMap<String, IToken>() {
			@Override
			public IToken get(Object word) {
				// Matchers are asked in the order they were added, so for a word in several
				// matchers the first one's token wins.
				for (WordMatcher matcher : fMatchers) {
					IToken token = matcher.fWords.get(word);
					if (token != null)
						return token;
				}
				// Null makes WordRule fall back to the default token.
				return null;
			}
		};
	}

	public void addWordMatcher(WordMatcher matcher) {
		fMatchers.add(matcher);
	}
}
