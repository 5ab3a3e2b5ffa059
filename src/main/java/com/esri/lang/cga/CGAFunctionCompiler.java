/*
 * Compiles CGA function source into definitions and typed instances held by a
 * CGAFunctionEnvironment. compile lexes the preprocessed source, parses it into a tree, and
 * registers each top-level assignment as a Definition. It then calls verifyUnused to instantiate
 * definitions, report unresolved calls and flag unused functions, and finally calls setVTables. A
 * typed instance is found by trying signatures whose parameter letters come from TYPES: first the
 * parameter strings that resolved before for the same parameter count, kept in a static LRU
 * hotlist shared by every call, then every combination in turn. Parse errors and exceptions raised
 * while compiling the tree are reported to the environment instead of being thrown.
 */
package com.esri.lang.cga;

import com.esri.lang.cga.ast.Call;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.FunctionInstance;
import com.esri.lang.cga.ast.ITypedNode;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.Style;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.Tree;
import org.corebounce.collections.LRUList;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.util.RefUtilities;
import org.corebounce.util.TextUtilities;

public final class CGAFunctionCompiler {
	
	/**
	 * Each trace stream is only created when its system property is set; otherwise it is null and
	 * tracing is skipped.
	 */
	public static final PrintStream TRACE_LEXER = (System.getProperty("lexertrace") != null ? Log.getOutStream("cga") : null);
	public static final PrintStream TRACE_TREE = (System.getProperty("parsetree") != null ? Log.getOutStream("cga") : null);

	/**
	 * Letters tried for each parameter slot; the length of this string is the radix used to
	 * enumerate signatures.
	 */
	private static final String TYPES = "fsb";
	/**
	 * Keyed by parameter count, each list holds parameter strings that resolved before. It is
	 * static, so every definition with the same count, in every compilation, shares one list.
	 */
	private static final SortedIntMap<LRUList<char[]>> signatureHotlists = new SortedIntMap<LRUList<char[]>>();
	
	public static void compile(final CGAFunctionEnvironment env, final String source, final boolean keepProblems) throws IOException {
		
		// The token count is read before this source is lexed and is handed to the token stream.
		final int numTokens = env.getNumTokens();
		// With keepProblems set, problems from earlier compiles stay and new ones are added to
		// them.
		if (!keepProblems) {
			env.getProblems().clear();
		}
		final CGALexerWrapper lexer = new CGALexerWrapper(env, source);		
		final CGAParser parser = new CGAParserWrapper(env, new CGATokenStream(env, numTokens, lexer));
		try {
			// A null tree skips definition compilation, but verifyUnused and setVTables still run.
			final Tree tree = (Tree)parser.cga().getTree();
			env.setTree(tree);
			if (tree != null) {
				if (TRACE_TREE != null) {
					TRACE_TREE.println(TreeUtilities.toFullTree(tree));
				}
				compileDefinitions(env, tree);
			}
			verifyUnused(env);
			env.setVTables();
		} catch (RecognitionException ex) {
			// Any exception leaves setVTables uncalled for this compile.
			env.problem(env.getCurrentScopeSource(), ex);
		} catch (Exception ex) {
			CGACompiler.compilationError(env, ex);
		}
	}

	private static void compileDefinitions(final CGAFunctionEnvironment environment, final Tree root) {
		
		// The parser returns a nil root (type 0) holding the top-level nodes, so this recurses
		// once into its children. Each ASSIGN becomes a Definition, and a failing definition is
		// reported without stopping its siblings.
		switch (root.getType()) {
		
		case CGAParser.EOF: // end of input
			return;
			
		case 0: // nil root holding the top-level nodes
			for (final Tree child : TreeUtilities.getChildren(root))
				compileDefinitions(environment, child);
			break;
		
		case CGAParser.ASSIGN: // definition
			try {
				environment.addDefinition(new Definition(environment, root, false));
			} catch (CGAException ex) {
				environment.problem(ex);
			}
			break;
		
		default:
			environment.problem(new CGAException.UnexpectedToken(environment, root));
		}
	}
	
	/**
	 * Builds an instance with a fixed return type and registers it on the definition under its
	 * signature; returns null when no signature resolves.
	 */
	private static DefinitionInstance<?> addInstance(final CGAFunctionEnvironment environment, final ITypedNode.Type type, final Definition definition, final boolean silent) {
		final DefinitionInstance<?> d = createTypedInstance(environment, type, definition, silent);
		if (d != null)
			definition.addInstance(d.getSignature(), d);
		return d;
	}
	
	// Instantiate a definition with inferred parameter types
	public static DefinitionInstance<?> createTypedInstance(final CGAFunctionEnvironment environment, final Definition def, final boolean silent) {
		// UNKNOWN leaves the return type to be inferred from the body.
		final DefinitionInstance<?> d = createTypedInstance(environment, ITypedNode.Type.UNKNOWN, def, silent);
		if (d instanceof FunctionInstance) {
			final FunctionInstance f = (FunctionInstance) d;
			// The inferred instance is kept only on the first instantiation, and only if the body
			// calls a function with the definition's own name and arity or the definition belongs
			// to the :cgalib style.
			if (!def.hasInstances() &&
				(f.getCall(def.getName(), def.getParamCount()) != null ||
				 def.getStyle().equals(environment.getStyle(":cgalib")))) {
				def.addInstance(f.getSignature(), f);
			}
			// A body calling getObjectAttr gets one silent overload per return type BOOL, FLOAT
			// and STR, and the inferred instance is removed again. An error is reported only when
			// none of the three resolves and silent is false.
			if (f.getCall("getObjectAttr", 1) != null || f.getCall("getObjectAttr", 2) != null) { // Make overloaded functions
				DefinitionInstance<?> f2 = addInstance(environment, ITypedNode.Type.BOOL, def, true);
				DefinitionInstance<?> f3 = addInstance(environment, ITypedNode.Type.FLOAT, def, true);
				DefinitionInstance<?> f4 = addInstance(environment, ITypedNode.Type.STR, def, true);
				if (!silent && f2 == null && f3 == null && f4 == null) {
					environment.problem(new CGAException.NoSuchFunction(environment, Signature.function(def.getName(), def.getParamCount()), def.getTreeNode()));
				}
				def.removeInstance(d);
			}
		}
		return d;
	}
	
	private static DefinitionInstance<?> createTypedInstance(final CGAFunctionEnvironment environment, final ITypedNode.Type returnType, final Definition def, final boolean silent) {
		try {
			// The signature has the form name:R;?? with one ? per parameter, where R is the return
			// type's letter. For a two-parameter foo that is 8 characters, so firstParam is 6 and
			// the ? slots are then overwritten with type letters.
			char[] sigString = (def.getName()+":"+returnType.getChar()+";"+TextUtilities.repeat("?", def.getParamCount())).toCharArray();
			if (def.getParamCount() == 0) {
				try {  // Single “type;” signature for parameterless definitions
					return def.getTypedInstance(environment, Signature.forString(new String(sigString)));
				} catch (CGAException ex) {
					if (!silent) {
						environment.problem(ex);
					}
					return null;
				}
			} else {
				CGAException compoundException = null;
				BigInteger i = BigInteger.ZERO; 
				BigInteger step = BigInteger.ONE;
				BigInteger radix = new BigInteger(Integer.toString(TYPES.length()));
				final Set<String> tried = new HashSet<String>();
				final int firstParam = sigString.length - def.getParamCount();
				
				// 1st run through list of successful-before signatures for this definition
				LRUList<char[]> signatureHotlist = signatureHotlists.get(def.getParamCount());
				if (signatureHotlist == null) {
					// The capacity is capped at the number of possible combinations: 3 for one
					// parameter, 9 for two and 16 from three upward.
					signatureHotlist = new LRUList<char[]>((int)Math.min(16, Math.pow(TYPES.length(), def.getParamCount())));
					signatureHotlists.put(def.getParamCount(), signatureHotlist);
				}
				for (int list=0; list<signatureHotlist.size(); list++) {
					// Spread current signature in hotlist to parameter types
					System.arraycopy(signatureHotlist.get(list), 0, sigString, firstParam, def.getParamCount());
					try {
						// getTypedInstance registers the instance, so it is removed again and left
						// for the caller to register. The hotlist stores a copy because sigString
						// is reused on every pass.
						final DefinitionInstance<?> typedDef = def.getTypedInstance(environment, Signature.forString(new String(sigString)));
						// Move this signature to head of list
						def.removeInstance(typedDef);
						signatureHotlist.used(Arrays.copyOfRange(sigString, firstParam, sigString.length));
						// A :cgalib definition does not stop at a hotlist hit, so it falls through
						// to the full enumeration, which returns the first signature that
						// resolves.
						if (def.getStyle() != environment.getStyle(":cgalib")) {
							return typedDef;
						}
					} catch (CGAException.NoSuchFunction ex) {
						compoundException = CGAException.priorizeOrThrow(environment, compoundException, ex);
					} catch (CGAException.NoSuchRule ex) {
						compoundException = CGAException.priorizeOrThrow(environment, compoundException, ex);
					} catch (CGAException.TypeMismatch ex) {
						compoundException = CGAException.priorizeOrThrow(environment, compoundException, ex);
					} catch (CGAException.IllegalParameter ex) {
						throw ex;
					} catch (CGAException ex) { // Skip to next signature
						if (!silent) {
							environment.problem(ex);
						}
					}
				}
				// 2nd run through enumeration of all signatures
				while (true) {
					// i is written in base 3 with its lowest digit in the first parameter. For two
					// parameters, i=5 gives digits 2 then 1, so the slots become TYPES[2] and
					// TYPES[1]. At i=9 the digits wrap to those of i=0, the string is already in
					// tried, and the loop ends after all 3^n combinations.
					BigInteger k = i;
					for (int p=0; p<def.getParamCount(); p++) {
						final BigInteger[] qr = k.divideAndRemainder(radix);
						sigString[firstParam+p] = TYPES.charAt(qr[1].intValue()); // Lowest digit
						k = qr[0];
					}
					final String sigString2 = new String(sigString);
					if (!tried.add(sigString2)) { // Detect infinite loops
						break;
					}
					try {
						final DefinitionInstance<?> typedDef = def.getTypedInstance(environment, Signature.forString(sigString2));
						// Move successful signature to head of list
						def.removeInstance(typedDef);
						signatureHotlist.used(Arrays.copyOfRange(sigString, firstParam, sigString.length));
						return typedDef;
					} catch (CGAException.NoSuchFunction ex) {
						compoundException = CGAException.priorizeOrThrow(environment, compoundException, ex);
					} catch (CGAException.NoSuchRule ex) {
						compoundException = CGAException.priorizeOrThrow(environment, compoundException, ex);
					} catch (CGAException.TypeMismatch ex) {
						compoundException = CGAException.priorizeOrThrow(environment, compoundException, ex);
					} catch (CGAException.IllegalParameter ex) {
						throw ex;
					} catch (CGAException ex) {
						if (!silent) {
							environment.problem(ex);
						}
					}
					i = i.add(step);
				}
				// This is only reached when every combination failed; the prioritised failure is
				// reported once.
				if (compoundException != null && !silent) {
					environment.problem(compoundException);
				}
			}
		} catch (CGAException ex) {
			if (!silent) {
				environment.problem(ex);
			}
		}
		return null;
	} 
	
	/**
	 * For every function and attribute definition, makes sure an instance exists, then adds a
	 * silent instance for each value return type that no instance covers yet.
	 */
	public static void verifyUnused(final CGAFunctionEnvironment environment) {
		final XFile definingFile = environment.getCompilationUnit().getDefiningFile();
		for (Style s : environment.getStyles(true)) {
			for (Definition d : s.getDeclaredDefinitions(Style.M_TYPE | Style.M_MOD, Style.FUNC | Style.ATTR)) {
				if (!d.hasInstances() && d.getFirstInstance() == null) {
					createTypedInstance(environment, d, false);
				}
				final EnumSet<ITypedNode.Type> remaining = EnumSet.copyOf(ITypedNode.VALUE_TYPES);
				for (final DefinitionInstance<?> i : d.getInstances()) {
					remaining.remove(i.getSignature().getReturnType());
				}
				for (final ITypedNode.Type t : remaining) {
					addInstance(environment, t, d, true);
				}
			}
		}
		// Report unresolved calls of the Default style
		for (Call c : environment.getStyle("Default").getReferences(Style.CLS_Call, 0, 0)) {
			if (c.getFirstReferent() == null) {
				environment.problem(new CGAException.NoSuchFunction(c.getReferringCGAFile(), c.getSignature(), c.getTreeNode()));
			}
		}
		// Instantiate unused functions
		for (Style s : environment.getStyles(true)) {
			for (Definition d : s.getDeclaredDefinitions(Style.M_TYPE, Style.FUNC)) {
				// This check runs before the loop below, so a function is flagged as unused before
				// it is instantiated for error checking.
				if (!d.hasInstances() && d.getFirstInstance() == null) {
					environment.problem(d.getReferringCGAFile(), "Unused function:"+d, d.getTreeNode());
				}
			}
			for (Definition d : s.getDeclaredDefinitions(Style.M_TYPE, Style.FUNC)) {
				// Functions declared in the compilation unit's own file are instantiated
				// non-silently so that errors in their bodies are reported.
				if (RefUtilities.refEquals(d.getReferringFile(), definingFile) && !d.hasInstances()) {
					createTypedInstance(environment, d, false);
				}
			}
		}

	} // public static void verifyUnused(final CGAFunctionEnvironment environment)
}
