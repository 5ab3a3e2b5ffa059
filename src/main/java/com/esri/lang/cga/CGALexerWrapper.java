/*
 * Lexer that runs CGAPreprocessor on the source before lexing, prints each emitted token when the
 * lexertrace property is set, and sends lexing errors to the environment's problem list instead of
 * printing them.
 */
package com.esri.lang.cga;

import com.esri.cgapp.CGAPreprocessor;
import com.procedural.lang.cga.parser.CGALexer;
import com.procedural.lang.cga.parser.CGAParser;

import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;

import org.antlr.runtime.ANTLRReaderStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.corebounce.rcp.Log;

public final class CGALexerWrapper extends CGALexer {

	public final static PrintStream TRACE_LEXER = (System.getProperty("lexertrace") != null ? Log.getOutStream("cga") : null);
	private CGAFunctionEnvironment env;

	public CGALexerWrapper(final CGAFunctionEnvironment env, final String source) throws IOException {
		super(new ANTLRReaderStream(new StringReader(CGAPreprocessor.preprocess(source))));
		this.env = env;
	}

	public void emit(final Token token) {
		if (TRACE_LEXER != null) {
			// Each token is traced as tokenName:text.
			TRACE_LEXER.println(CGAParser.tokenNames[token.getType()]+":"+token.getText());
		}
		super.emit(token);
	}

	public void emitErrorMessage(String msg) {
		// Do not emit messages
	}

	/**
	 * Errors are attributed to the environment's current scope source.
	 */
	public void reportError(RecognitionException e) {
		env.problem(env.getCurrentScopeSource(), e);
	}

}
