/*
 * Parser that reports syntax errors to the environment instead of printing them. It also gives
 * mismatched-token errors that have no position the position of the token before them, so the
 * problem can be placed in the source.
 */
package com.esri.lang.cga;

import com.procedural.lang.cga.parser.CGAParser;

import java.io.PrintStream;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.corebounce.rcp.Log;

public final class CGAParserWrapper extends CGAParser {

	public final static PrintStream TRACE_TREE = (System.getProperty("parsetree") != null ? Log.getOutStream("cga") : null);
	private CGAFunctionEnvironment env;

	public CGAParserWrapper(final CGAFunctionEnvironment env, final CommonTokenStream tokens) {
		super(tokens);
		this.env = env;
	}

	public void emitErrorMessage(String msg) {
		// Do not emit messages
	}

	public void reportError(RecognitionException e) {
		env.problem(env.getCurrentScopeSource(), e);
	}

	public void recoverFromMismatchedToken(IntStream input, RecognitionException e, int ttype, BitSet follow)
			throws RecognitionException {
		if (e.line == 0 && e.charPositionInLine < 0) {
			final Token offending = getTokenStream().LT(-1);
			e.token = offending;
			e.line = offending.getLine();
			e.charPositionInLine = offending.getCharPositionInLine();
		}
		super.recoverFromMismatchedToken(input, e, ttype, follow);
	}

}
