/*
 * Builds the CGA compile environment: it turns parse-tree nodes into AST nodes, carries out import
 * statements by compiling the imported file in place, and records the language version. During AST
 * building, callers push a Selector to name the split- or comp-style operation being parsed, read
 * it with getCurrentSelector, and pop it when done. Selector keywords and the set of builtin shape
 * attributes come from the backend's selector tables, indexed by Selector ordinal. Builtin
 * operation and function signatures are filtered once from getBuiltins and cached in static arrays
 * shared by every instance.
 */
package com.esri.lang.cga;

import com.esri.gc.CenterSelector;
import com.esri.gc.Comp;
import com.esri.gc.Scale;
import com.esri.gc.ScatterMean;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.CGAPathLiteral;
import com.esri.lang.cga.ast.CombineSplitNode;
import com.esri.lang.cga.ast.CompSplit;
import com.esri.lang.cga.ast.ConstraintInvocation;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Invocation;
import com.esri.lang.cga.ast.OperationInstance;
import com.esri.lang.cga.ast.OperationSequence;
import com.esri.lang.cga.ast.PRuleConditional;
import com.esri.lang.cga.ast.ParameterReference;
import com.esri.lang.cga.ast.ProbabilityLiteral;
import com.esri.lang.cga.ast.RuleConditional;
import com.esri.lang.cga.ast.Scatter;
import com.esri.lang.cga.ast.SetShapeAttr;
import com.esri.lang.cga.ast.Setback;
import com.esri.lang.cga.ast.ShapeLUO;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.Split;
import com.esri.lang.cga.ast.SplitNode;
import com.esri.lang.cga.ast.Stacked;
import com.esri.lang.cga.ast.StrLiteral;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.backend.ByteCodeGenerator;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.tree.Tree;
import org.corebounce.io.XFile;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.EnumUtilities;

public class CGAEnvironment extends CGAFunctionEnvironment implements ICGAEnvironment {
	static final String PRE_COMPILED_ATTR_MAP = ".__PRECOMPATTR__"; //$NON-NLS-1$

	/**
	 * The set of ops that return ; or s, representing if they return a count
	 * value or a subshape.
	 */
	public static final Set<String> OCCLUSION_OPS;

	static {
		OCCLUSION_OPS = new HashSet<String>();
		initOcclusionOps();
	}

	/**
	 * Each entry is an operation name, a semicolon, then parameter type codes. Calling this again
	 * changes nothing, because the set ignores duplicates.
	 */
	public static final void initOcclusionOps() {
		OCCLUSION_OPS.add("overlaps;"); //$NON-NLS-1$
		OCCLUSION_OPS.add("touches;"); //$NON-NLS-1$
		OCCLUSION_OPS.add("inside;");	 //$NON-NLS-1$
		OCCLUSION_OPS.add("overlaps;s"); //$NON-NLS-1$
		OCCLUSION_OPS.add("touches;s"); //$NON-NLS-1$
		OCCLUSION_OPS.add("inside;s"); //$NON-NLS-1$
	}
	
	/**
	 * Each constant ties a shape operation to the enum class that holds its selector keywords, a
	 * prefix, a signature string and a default selector. The signature string is resolved lazily
	 * against the environment's builtin operations.
	 */
	public enum Selector {
		SPLIT(Scale.class, "split.", "split;sh", ""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		SPLIT2(Scale.class, "split.", "split;ssh", ""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		SPLIT_SURF(Scale.class, "split.", "split;ssfh", ""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		COMP(Comp.class, "comp.", "comp;sh", ""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		CENTER(CenterSelector.class, "center.", "center;s", ""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		COMP_SEL(Comp.class, "comp.sel.", "comp;sh", "all"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		SETBACK(com.esri.gc.Setback.class, "setback.sel.", "setback;fh", "front"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		SETBACK2(com.esri.gc.Setback.class, "setback.sel.", "setback;ffh", "uv.front"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		SCATTER(ScatterMean.class, "", "scatter;sfsh", ""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		SCATTER2(ScatterMean.class, "", "scatter;sfssfh", ""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		SHAPEL(com.esri.gc.ShapeLUO.class, "shapeL.sel.", "shapeL;ffh", "shape"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		SHAPEU(com.esri.gc.ShapeLUO.class, "shapeU.sel.", "shapeU;fffh", "shape"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		SHAPEO(com.esri.gc.ShapeLUO.class, "shapeO.sel.", "shapeO;ffffh", "shape"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		SET_B(null, "", "set;sb", "trim.horizontal"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		SET_F(null, "", "set;sf", "seedian"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		SET_S(null, "", "set;ss", "initialShape.symbol"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		private final Class<? extends Enum<?>> selClass;
		private final String prefix;
		private final String defaultSelector;
		private final String sigString;

		/**
		 * Cached per enum constant, so the first environment that resolves it fixes the value for
		 * every later environment.
		 */
		private Signature signature;
		
		Selector(Class<? extends Enum<?>> selClass, String prefix, String sigString, String defaultSelector) {
			this.selClass = selClass;
			this.prefix = prefix;
			this.sigString = sigString;
			this.defaultSelector = defaultSelector;
		}

		public String getPrefix() {
			return prefix;
		}

		public Signature getSignature(ICGAEnvironment env) {
			// The query is parsed on every call, even after the cached signature is set.
			Signature query = Signature.forString(sigString);
			// If no builtin matches, the cache stays null and the search runs again on the next
			// call. In that case getName fails, because it dereferences the result.
			if (signature == null) {
				for (Signature builtin : env.getBuiltinOperations()) {
					if (builtin.matchesNameAndParamTypes(query)) {
						signature = builtin;
						break;
					}
				}
			}
			return signature;
		}

		public Class<? extends Enum<?>> getSelClass() {
			return selClass;
		}

		private static Selector[] valuesro;

		/**
		 * Returns the same cached array to every caller, so callers must not modify it.
		 */
		public static final Selector[] valuesro() {
			if (valuesro == null) {
				valuesro = Selector.values();
			}
			return valuesro;
		}

		public String getName(ICGAEnvironment env) {
			return getSignature(env).getName();
		}

		public String getDefaultSelector() {
			return defaultSelector;
		}
		
	}

	/**
	 * Static caches filled on the first call to getBuiltinOperations and getBuiltinFunctions, then
	 * reused by every environment.
	 */
	static Signature[] BUILTIN_OPERATION_SIGNATURES;
	private static Signature[] BUILTIN_FUNCTION_SIGNATURES;

	/**
	 * Pushes and pops must be paired. On an empty stack, getCurrentSelector returns null
	 * (ArrayDeque.peek), while popSelector throws NoSuchElementException.
	 */
	private final Deque<Selector> selectorStack = new ArrayDeque<Selector>();
	public static String DEFAULT_VERSION = "2009.1";
	/**
	 * Stays at the default until setVersion assigns the text of a version statement.
	 */
	private String version = DEFAULT_VERSION;
	/**
	 * Insertion-ordered, so iteration follows the order in which invocations were added.
	 */
	private Set<Invocation> invocations = new LinkedHashSet<Invocation>();

	/**
	 * Creates an environment for the code read from the given file.
	 * 
	 * @param environment The resolver used to find imported files.
	 * @param backendInfo Backend-specific information.
	 * @param file The file from which to read the code.
	 */
	public CGAEnvironment(
			CGAFileResolver environment, 
			CGABackendInfo backendInfo, 
			XFile file) throws CGAException.IOError {
		super(environment, CGABuildStateProvider.getDefault(), backendInfo, file);		
	}

	/**
	 * Creates an environment for a source file stored as whole in a string.
	 * 
	 * @param environment The resolver to get file contents for imports.
	 * @param backendInfo The backend-info.
	 * @param name The name of the source.
	 * @param source The source code.
	 */
	public CGAEnvironment(
			CGAFileResolver environment, 
			CGABackendInfo backendInfo, 
            String name, 
            String source) {		
		super(environment, CGABuildStateProvider.getDefault(), backendInfo, name, source);
	}
	

	@Override
	public final void pushSelector(Selector selector) {
		selectorStack.push(selector);
	}

	@Override
	public final Selector getCurrentSelector() {
		return selectorStack.peek();
	}

	@Override
	public final Selector popSelector() {
		return selectorStack.pop();
	}

	@Override
	public final Enum<?> getSelector(Selector selector, String selSource) {
		// Without a selector, the source text is read as a Scale constraint. Otherwise the text is
		// converted to a Java name and looked up as a constant of the selector's enum class.
		return selector == null ? Scale.toConstraint(selSource) : EnumUtilities.valueOf(selector.getSelClass(), ByteCodeGenerator.toJavaName(selSource));
	}

	public static final String[] getSelectors(CGABackendInfo backendInfo, Selector selector) {
		// The backend table is indexed by ordinal, so its rows must follow the declaration order
		// of Selector.
		return backendInfo.selectors[selector.ordinal()];
	}

	@Override
	public final OperationInstance getTypedDefintion(Selector selector) {
		// Looks up the backend's operation instance by the selector's resolved signature, so it
		// depends on that signature having been found.
		return backendInfo.BUILTIN_OPERATIONS.get(selector.getSignature(this));
	}

	@Override
	public final synchronized Signature[] getBuiltinOperations() {
		// Keeps only the signatures whose isRule() is true. The function list below is built the
		// same way from isFunction().
		if (BUILTIN_OPERATION_SIGNATURES == null) {
			List<Signature> sig = new ArrayList<Signature>();
			for (Signature S : getBuiltins()) {
				if (S.isRule()) {
					sig.add(S);
				}
			}
			BUILTIN_OPERATION_SIGNATURES = sig.toArray(new Signature[sig.size()]);
		}
		return BUILTIN_OPERATION_SIGNATURES;
	}

	public final synchronized Signature[] getBuiltinFunctions() {
		if (BUILTIN_FUNCTION_SIGNATURES == null) {
			List<Signature> sig = new ArrayList<Signature>();
			for (Signature S : getBuiltins()) {
				if (S.isFunction()) {
					sig.add(S);
				}
			}
			BUILTIN_FUNCTION_SIGNATURES = sig.toArray(new Signature[sig.size()]);
		}
		return BUILTIN_FUNCTION_SIGNATURES;
	}

	/**
	 * Also accepts the backend's builtin operations.
	 */
	@Override
    public final boolean isBuiltin(Signature signature) {
    	// The inherited check runs first. The backend's operation map is consulted only when that
    	// check fails.
    	if (!super.isBuiltin(signature)) {
    		return backendInfo.BUILTIN_OPERATIONS.containsKey(signature);
    	}
    	return true;
    }

	@Override
	public final void doImport(Tree importor) throws CGAException {
		doImport(this, importor);
	}

	/**
	 * Each pass of the outer loop handles one import entry: leading annotations, the import name,
	 * optional style names, the path string, and an optional parenthesized attribute list. Imports
	 * are accepted only while the current style is named "Default".
	 */
	public static final void doImport(ICGAEnvironment env, Tree tree) throws CGAException {
		assert env.getCurrentStyle() != null;
		CGAFunctionEnvironment fe = (CGAFunctionEnvironment) env;

		if (!env.getCurrentStyle().getName().equals("Default")) { //$NON-NLS-1$
			throw new CGAException.UnexpectedToken(fe, tree);
		}
		// The index runs across all entries, so each pass starts where the previous entry ended.
		int i = 0;
		while (i < tree.getChildCount()) {
			// leading annotations
			while (tree.getChild(i).getType() == CGAParser.ANNOTATION) {
				fe.addAnnotation(tree.getChild(i));
				i++;
			}
			Map<String, StrLiteral> style2NewStyle = new LinkedHashMap<String, StrLiteral>();
			// At least a name and a path must remain. For example, with one annotation (i=1) and
			// only 2 children, this reports 3 expected against 2 found.
			if (tree.getChildCount() < i + 2) {
				throw new CGAException.ParameterCountMismatch(env, i + 2, tree.getChildCount(), tree);
			}
			StrLiteral name = new StrLiteral(fe, tree.getChild(i++));
			// style names up to the path token
			while (tree.getChild(i).getType() != CGAParser.STRING) {
				// Keys are stripped style names, so giving the same style twice raises
				// DuplicateStyle.
				StrLiteral old = style2NewStyle.put(TreeUtilities.stripText(tree.getChild(i)), new StrLiteral(fe, tree.getChild(i)));
				if (old != null) {
					throw new CGAException.DuplicateStyle(fe, tree.getChild(i));
				}
				i++;
			}
			// Import names may not contain dots, because the name is later used as the prefix in
			// "name.attr" overrides.
			if (name.toString().contains(".")) { //$NON-NLS-1$
				throw new CGAException.UnexpectedToken(fe, name.getTreeNode());
			}

			CGAPathLiteral filePath = new CGAPathLiteral(fe, tree.getChild(i++));
			String strPath = filePath.evalStr();
			// Paths with relative segments are rejected, such as "./a.cga", "../a.cga" or
			// "x/../a.cga".
			if (strPath.startsWith("./") || strPath.startsWith("../") || strPath.contains("/./") || strPath.contains("/../")) {
				throw new CGAException.IllegalImportPath(fe, strPath, filePath.getTreeNode());
			}
			XFile defFile = env.getRuleFile(filePath);
			if (defFile == null) {
				throw new CGAException.FileNotFound(fe, strPath, filePath.getTreeNode());
			}

			// Stays null when there is no parenthesized list. It holds an empty set when the list
			// is present but names nothing.
			Set<String> strings = null;
			// optional parenthesized list of attribute overrides
			if (i < tree.getChildCount() && tree.getChild(i).getType() == CGAParser.LPAREN) {
				strings = new HashSet<String>();
				// Each ASSIGN child names one attribute. Its first child is the attribute
				// name. A second child, when present, becomes an override definition named
				// "<import name>.<attr>".
				for (i++; tree.getChild(i).getType() == CGAParser.ASSIGN; i++) {
					String subStr = TreeUtilities.stripText(tree.getChild(i).getChild(0));
					strings.add(subStr);
					if (tree.getChild(i).getChildCount() != 1) {
						Tree dup = tree.getChild(i).dupNode();
						dup.addChild(new TreeUtilities.Synthetic(dup, name.toString() + "." + subStr, CGAParser.DEFNAME)); //$NON-NLS-1$
						dup.addChild(tree.getChild(i).getChild(1));
						env.addImportOverride(new Definition(fe, dup, false));
					}
				}
				i++; // skip RPAREN
			}

			// An empty list turns off the automatic overrides. Otherwise, each precompiled
			// attribute that is not overridden and has no dot gets a synthesized "name.attr =
			// attr". For example, import name "lot" and attribute "height" yield "lot.height =
			// height".
			if (strings == null || !strings.isEmpty()) {

				for (String attr : fe.preCompileAttrs) {

					if (strings != null && strings.contains(attr)) {
						continue;
					}
					if (attr.indexOf('.') >= 0) {
						continue;
					}

					Tree dup = new TreeUtilities.Synthetic(tree, "=", CGAParser.ASSIGN); //$NON-NLS-1$
					dup.addChild(new TreeUtilities.Synthetic(dup, name.toString() + "." + attr, CGAParser.DEFNAME)); //$NON-NLS-1$
					dup.addChild(new TreeUtilities.Synthetic(dup, attr, CGAParser.ID));
					env.addImportOverride(new Definition(fe, dup, false));
				}

			}

			// On a cycle, the import is pushed before ImportCycle is thrown, and this path never
			// pops it.
			if (fe.importStackContains(defFile)) {
				fe.pushImport(env.getBuildState(defFile), tree, name, filePath, style2NewStyle.keySet());
				throw new CGAException.ImportCycle(fe, filePath.getTreeNode());
			}

			// The hook does nothing in this class, but it always runs before the imported file is
			// compiled.
			env.doPreCompile();

			// The current style and the pending annotations are saved here and restored in the
			// finally block, so compiling the imported file cannot leak either into the importing
			// file.
			Style s = fe.getCurrentStyle();
			List<Annotation> annotations = fe.getAndClearAnnotations(false);
			Annotation hidden = null;
			Import imp = fe.pushImport(env.getBuildState(defFile), tree, name, filePath, style2NewStyle.keySet());
			// Removes every @Hidden annotation from the list that is restored afterwards. If
			// several are given, the last one is used.
			for (Iterator<Annotation> it = annotations.iterator(); it.hasNext();) {
				Annotation annotation = it.next();
				if ("@Hidden".equals(annotation.getName())) { //$NON-NLS-1$
					hidden = annotation;
					it.remove();
				}
			}

			try {
				// The imported source is compiled into this same environment while the import is
				// on the stack. Its bytes are decoded with the platform default charset.
				CGACompiler.compile(fe, new String(defFile.readFully()), true);
				Style[] selectStyles;
				// Named styles are resolved only after compiling, since they must exist in the
				// imported file. With no names, all styles the import declares are selected.
				if (!style2NewStyle.isEmpty()) {
					Collection<StrLiteral> styleDecl = style2NewStyle.values();
					selectStyles = new Style[styleDecl.size()];
					int k = 0;
					for (StrLiteral styleName : styleDecl) {
						Style newStyle = fe.getStyle(styleName.evalStr());
						if (newStyle == null) {
							throw new CGAException.NoSuchStyle(fe, styleName.getTreeNode());
						}
						// Register this style as the new one.
						selectStyles[k++] = newStyle;
					}
				} else {
					Collection<Style> dcl = imp.getDeclaredStyles();
					selectStyles = dcl.toArray(new Style[dcl.size()]);
				}

				imp.setStyles(selectStyles);

				if (hidden != null) {

					Set<String> names = null;
					// With parameters, only the attributes named "<full prefix>.<param>" are
					// hidden. Without parameters, every attribute defined in the imported file
					// under the selected styles is hidden.
					if (hidden.getParamCount() > 0) {
						// Get the annotation value.
						names = new HashSet<String>();
						for (int l = hidden.getParamCount(); --l >= 0;) {
							names.add(imp.getFullPrefix() + '.' + hidden.getParam(l).evalStr());
						}
					}

					for (Style s1 : imp.getStyles()) {
						for (Definition d : s1.getDeclaredAttributes()) {
							if (d.getDefiningFile() == imp.getDefiningFile() && (names == null || names.contains(d.getName()))) {
								d.addAnnotations(Collections.singletonList(hidden));
							}
						}
					}

				}

			} catch (IOException e) {
				throw new CGAException.IOError(fe, e, filePath.getTreeNode());
			} finally {
				fe.popImport();
				fe.getAndSetCurrentStyle(s);
				fe.setAnnotations(annotations);
				env.doImportDone();
			}
		}
	}

	/**
	 * Empty hook, called after every import whether or not it succeeded.
	 */
	@Override
    public final void doImportDone() {
	}

	@Override
    public final void doPreCompile() {
	}

	@Override
	public final void setVersion(Tree tree) throws CGAException {
		setVersion(this, tree);
	}

	/**
	 * Builds the source region of the version statement for reporting. A single-token statement
	 * covers the token's text length; otherwise the region spans the whole node and its start
	 * token.
	 */
	public static final void setVersion(ICGAEnvironment env, Tree t) {
		CGARegion simpleRegion = new CGARegion((CGAFunctionEnvironment) env,
				env.getCurrentScopeSource(),
				t);
		int tokEndPos = TreeUtilities.getTokenEndIndexFull(t);
		CGARegion version = new CGARegion(env.getCurrentScopeSource(),
				env.getToken(tokEndPos));
		if (tokEndPos == t.getTokenStartIndex()) {
			version.setLength(t.getText().length());
		} else {
			version.add(simpleRegion);
			version.add(new CGARegion(env.getCurrentScopeSource(),
					env.getToken(t.getTokenStartIndex())));
		}
		// The version text is the string literal in the node's first child.
		env.setVersion(new StrLiteral((CGAFunctionEnvironment) env, t.getChild(0)).evalStr(), version);
	}

	@Override
	public final void setVersion(String text, CGARegion region) {
		version = text;
		versionRegion = region;
	}

	@Override
	public final String getVersion() {
		return version;
	}

	/**
	 * Creates an invocation named by the node's stripped text, with no further parsing of its
	 * children.
	 */
	public final Invocation simple(Tree t) throws CGAException {
		return new Invocation(this, TreeUtilities.stripText(t), t);
	}

	@Override
	public final CGANode ruleOrShapeOp(Tree t) throws CGAException {
		switch (t.getType()) {
		case CGAParser.ID:
			String name = TreeUtilities.stripText(t);
			// A bare identifier with no children is first tried as a parameter of the current
			// definition. It becomes an invocation only when no such parameter exists.
			if (t.getChildCount() == 0) {
				final ParameterReference formalParameterAccess = getCurrentDefinition().newFormalParameterAccess(t);
				if (formalParameterAccess != null) {
					return formalParameterAccess;
				}
			}
			return new Invocation(this, name, t);
		case CGAParser.PERCENT:
			return new ProbabilityLiteral(this, t);
		case CGAParser.PUSH:
		case CGAParser.POP:
		case CGAParser.NIL:
			return simple(t);
		case CGAParser.COLON:
			return new SplitNode(this, t);
		case CGAParser.SPLIT:
			return new Split(this, t);
		case CGAParser.COMP:
			return new CompSplit(this, t);
		case CGAParser.SETBACK:
			return new Setback(this, t);
		case CGAParser.SHAPEL:
			return new ShapeLUO(this, t, Selector.SHAPEL);
		case CGAParser.SHAPEU:
			return new ShapeLUO(this, t, Selector.SHAPEU);
		case CGAParser.SHAPEO:
			return new ShapeLUO(this, t, Selector.SHAPEO);
		case CGAParser.SCATTER:
			return new Scatter(this, t);	
		case CGAParser.SCALE:
		case CGAParser.TRANSLATE:
		case CGAParser.SETUPPROJECTION:
		case CGAParser.TILEUV:
			return new ConstraintInvocation(this, TreeUtilities.stripText(t), t);
		case CGAParser.SET:
			return new SetShapeAttr(this, TreeUtilities.stripText(t), t);
		case CGAParser.PCOND:
			return new PRuleConditional(this, t);
		case CGAParser.COND:
			return new RuleConditional(this, t);
		case CGAParser.OPSEQ:
			// An empty operation sequence is treated as a simple invocation instead of a sequence
			// node.
			return t.getChildCount() == 0 ? simple(t) : new OperationSequence(this, t);
		case CGAParser.COMBINE_COLON:
			return new CombineSplitNode(this, t, false);
		case CGAParser.COMBINE_ASSIGN:
			return new CombineSplitNode(this, t, true);
		case CGAParser.STACKED:
			return new Stacked(this, t);	
		default:
			throw new CGAException.UnexpectedToken(this, t);
		}
	}

	@Override
	public final synchronized void addInvocation(Invocation invocation) {
		invocations.add(invocation);
	}

	@Override
	public final synchronized void removeInvocation(Invocation invocation) {
		invocations.remove(invocation);
	}

	@Override
	public final Set<Invocation> getInvocations() {
		// Returns the live set, not a copy, so later add and remove calls are visible through it.
		return invocations;
	}

	/**
	 * A name is a builtin shape attribute if it appears in any of the backend's boolean, float or
	 * string set-selector lists.
	 */
	public final boolean isBuiltinShapeAttr(String attrName) {
		if (ArrayUtilities.containsEquals(getSelectors(getBackendInfo(), Selector.SET_B), attrName)) {
			return true;
		}
		if (ArrayUtilities.containsEquals(getSelectors(getBackendInfo(), Selector.SET_F), attrName)) {
			return true;
		}
		return ArrayUtilities.containsEquals(getSelectors(getBackendInfo(), Selector.SET_S), attrName);
	}

}
