/*
 * Holds the compile-time state of one CGA source unit while its syntax tree is turned into typed
 * nodes. It keeps an import stack with the compilation unit at the bottom, and stacks of the
 * definitions and conditionals being processed; together these give the current scope prefix,
 * source file and style. It also keeps the token list and tree used for position lookups, the
 * named styles with their indices, per-signature vtables, recorded calls, pending annotations and
 * problems. The expression method maps parser nodes to literals, selectors and calls resolved in
 * the current scope. Once definitions are added, setVTables fills each non-builtin vtable with the
 * instance every derived style resolves. Pushes and pops of imports, definitions and conditionals
 * must be balanced by the caller.
 */
package com.esri.lang.cga;

import com.esri.cgac.Activator;
import com.esri.lang.cga.ast.AbstractConditional;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.BoolLiteral;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.CGAPathLiteral;
import com.esri.lang.cga.ast.Call;
import com.esri.lang.cga.ast.ConstraintInvocation;
import com.esri.lang.cga.ast.Constraints;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.Else;
import com.esri.lang.cga.ast.FloatLiteral;
import com.esri.lang.cga.ast.FunctionConditional;
import com.esri.lang.cga.ast.FunctionInstance;
import com.esri.lang.cga.ast.IAnnotated;
import com.esri.lang.cga.ast.ITypedNode;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.PFunctionConditional;
import com.esri.lang.cga.ast.ParameterReference;
import com.esri.lang.cga.ast.ProbabilityLiteral;
import com.esri.lang.cga.ast.RuleInstance;
import com.esri.lang.cga.ast.Sel;
import com.esri.lang.cga.ast.SelectorStr;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.StrLiteral;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.ast.StyleDecl;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IObjectID;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.RefList;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.IRegionXFile;
import org.corebounce.util.RegionUtilities;
import org.corebounce.util.RegionXFile;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;

public class CGAFunctionEnvironment extends PlatformObject implements IAnnotated, ICGANodeCallback, IObjectID {

	private static final Log log = Activator.getDefault().log;
	/**
	 * Static, so it is shared by every environment: once getVTable has created a table for a
	 * builtin rule or function signature, all environments get that same table.
	 */
	protected static Map<Signature, RefList<? extends FunctionInstance>> sig2builtinFVT = new HashMap<Signature, RefList<? extends FunctionInstance>>();
	protected static Map<Signature, RefList<? extends RuleInstance>> sig2builtinRVT = new HashMap<Signature, RefList<? extends RuleInstance>>();

	public static final String CGA_ERROR_MARKER_ID = "com.procedural.lang.cga.error";

	/**
	 * Cache filled lazily by getValueConstraints, keyed first by id and then by the parameter
	 * index passed in.
	 */
	protected Map<String, SortedIntMap<Constraints>> valueConstraints = new HashMap<String, SortedIntMap<Constraints>>();
	/**
	 * The bottom entry is the compilation unit pushed by the constructor, and getCompilationUnit
	 * reads it with firstElement; pushImport and popImport change the top.
	 */
	protected Stack<CGAFileReference> importStack = new Stack<CGAFileReference>();
	private boolean hasOcclusionQueriesRules;
	private boolean hasOcclusionQueriesAttrs;
	private boolean hasPrint;
	private boolean hasReport;
	/**
	 * Indexed by token position; getTreeNodeRegion resolves a tree's token start and stop indices
	 * through this list.
	 */
	private ArrayList<Token> tokens = new ArrayList<Token>();
	/**
	 * ArrayDeque.peek returns null when empty and pop throws, so getCurrentDefinition yields null
	 * outside any definition.
	 */
	private Deque<DefinitionInstance<?>> definitionsStack = new ArrayDeque<DefinitionInstance<?>>();
	private Deque<AbstractConditional> conditionalsStack = new ArrayDeque<AbstractConditional>();
	protected IRegionXFile versionRegion;
	private CGAProblems problems = new CGAProblems();
	private List<Annotation> annotations = new ArrayList<Annotation>();
	private Tree tree;
	private Style currentStyle;
	private Style defaultStyle;
	/**
	 * Insertion order decides the order of getStyles and the indices stored in style2idx.
	 */
	private final LinkedHashMap<String, Style> styles = new LinkedHashMap<String, Style>();
	/**
	 * Holds vtables only for signatures that are not builtin; builtin ones go to the static maps
	 * above.
	 */
	protected final Map<Signature, RefList<? extends DefinitionInstance<?>>> sig2vtable = new HashMap<Signature, RefList<? extends DefinitionInstance<?>>>();
	private Map<String, Integer> style2idx = new HashMap<String, Integer>();
	private Map<String, Import> imports = new LinkedHashMap<String, Import>();
	/**
	 * Keyed by tree node identity, so two equal but distinct nodes keep separate entries.
	 */
	protected IdentityHashMap<Tree, Call> calls = new IdentityHashMap<Tree, Call>();
	/**
	 * Cached arrays built by getStyles and reset to null by addStyle whenever a new style name is
	 * registered.
	 */
	private Style[] stylesA;
	private Style[] stylesWoCGALIBA;
	public CGABackendInfo backendInfo;
	/**
	 * Keeps only the first annotation seen for each name, as filled by getAndClearAnnotations.
	 */
	private Map<String, Annotation> envAnnotations = new HashMap<String, Annotation>();
	private final IDocument document;
	protected Set<String> preCompileAttrs = new HashSet<String>();
	private final long oid = ClassUtilities.getNewObjectID();
	protected final ICGABuildStateProvider buildStataProvider;
	protected final CGAFileResolver fileResolver;
	/**
	 * Shared by all environments; noConstraints creates one empty Constraints per index and then
	 * returns that same instance.
	 */
	private static final SortedIntMap<Constraints> NO_CONSTRAINTS = new SortedIntMap<Constraints>();
	/**
	 * Cached scope prefix for the import-only case; pushImport and popImport reset it because it
	 * depends on the stack contents.
	 */
	private String prefix;

	/**
	 * Leaves the document null and the import stack and backend info empty, so the caller has to
	 * set these before most methods can be used.
	 */
	protected CGAFunctionEnvironment(CGAFileResolver fileResolver, ICGABuildStateProvider buildStataProvider) {
		this.fileResolver = fileResolver;
		document = null;
		this.buildStataProvider = buildStataProvider;
	}

	/**
	 * Builds the build state from the given source text through the provider and then delegates to
	 * the main constructor.
	 */
	public CGAFunctionEnvironment(CGAFileResolver fileResolver, ICGABuildStateProvider buildStataProvider, CGABackendInfo backendInfo, String name, String content) {
		this(fileResolver, buildStataProvider, backendInfo, buildStataProvider.create(content));
	}

	public CGAFunctionEnvironment(CGAFileResolver fileResolver, ICGABuildStateProvider buildStataProvider, CGABackendInfo backendInfo, XFile file)
			throws CGAException.IOError {
		this(fileResolver, buildStataProvider, backendInfo, buildStataProvider.getBuildState(file));
	}

	/**
	 * Pushes the compilation unit first, so scope and style lookups during initStyles see it. A
	 * file-backed state connects a file buffer to get its document, and any failure there leaves
	 * the document null with a warning. Any other failure is logged without rethrowing, which can
	 * leave the object only partly set up. The final document field is assigned once, at the end.
	 */
	private CGAFunctionEnvironment(CGAFileResolver fileResolver, ICGABuildStateProvider buildStataProvider, CGABackendInfo backendInfo,
			ICGABuildState buildState) {
		this.fileResolver = fileResolver;
		this.backendInfo = backendInfo;
		this.buildStataProvider = buildStataProvider;
		IDocument doc = null;
		try {
			importStack.push(new CGACompilationUnit(this, buildState));
			versionRegion = new RegionXFile(buildState.getFile(), 0, 0, 0);
			if (buildState.getFile() == null) {
				doc = new Document(buildState.getCGASourceCode());
			} else {
				ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
				try {
					Path path = new Path(buildState.getFile().getAbsolutePath());
					manager.connect(path, LocationKind.LOCATION, new NullProgressMonitor());
					doc = manager.getTextFileBuffer(path, LocationKind.LOCATION).getDocument();
				} catch (Throwable e) {
					doc = null;
					log.warning(e);
				}
			}
			// In this path clazz is CGAEnvironment and this object is not one, so initStyles adds
			// at most the Default child.
			if (!(this instanceof CGAEnvironment)) {
				initStyles(buildState, CGAEnvironment.class);
			}
		} catch (Throwable t) {
			log.severeNoDialog(t);
		}
		document = doc;
	}

	/**
	 * Builds a synthetic style tree and declares it through setStyle. Unless the defining file is
	 * named _ce_.cga, it first calls getStyle(":cgalib"), which registers the library style when
	 * the backend has one, and adds an ID child Default. A :cgalib ID child is added only when
	 * this object's runtime class is clazz or one of its subclasses.
	 */
	protected void initStyles(ICGABuildState buildState, Class<? extends CGAFunctionEnvironment> clazz) throws CGAException.UnexpectedToken,
			CGAException.NoSuchStyle, CGAException.IllegalParentStyle {
		Tree style = new TreeUtilities.Synthetic(null, "style", CGAParser.STYLE); //$NON-NLS-1$
		if (buildState.getDefiningFile() == null || !"_ce_.cga".equals(buildState.getDefiningFile().getName())) { //$NON-NLS-1$
			getStyle(":cgalib"); //$NON-NLS-1$
			style.addChild(new TreeUtilities.Synthetic(null, "Default", CGAParser.ID)); //$NON-NLS-1$
		}
		if (clazz.isAssignableFrom(getClass())) {
			style.addChild(new TreeUtilities.Synthetic(null, ":cgalib", CGAParser.ID)); //$NON-NLS-1$
		}
		setStyle(style);
	}

	/**
	 * Conditionals must be pushed and popped in nested order; popConditional on an empty stack
	 * throws, and getCurrentConditional then returns null.
	 */
	public final void pushConditional(AbstractConditional conditional) {
		conditionalsStack.push(conditional);
	}

	public final AbstractConditional popConditional() {
		return conditionalsStack.pop();
	}

	public final AbstractConditional getCurrentConditional() {
		return conditionalsStack.peek();
	}

	/**
	 * The innermost pushed definition decides getCurrentScopePrefix, getCurrentScopeSource and
	 * getCurrentScopeStyle until it is popped.
	 */
	public final void pushDefintion(DefinitionInstance<?> df) {
		definitionsStack.push(df);
	}

	public final DefinitionInstance<?> popDefintion() {
		return definitionsStack.pop();
	}

	public final DefinitionInstance<?> getCurrentDefinition() {
		return definitionsStack.peek();
	}

	public final List<Signature> getBuiltins() {
		return backendInfo.getBuiltins();
	}

	/**
	 * Every overload only appends a CGAProblem to this environment's problem list; nothing is
	 * thrown.
	 */
	public final void problem(CGAFileReference sourcefile, String msg, Tree tree) {
		getProblems().add(new CGAProblem(sourcefile, msg, tree));
	}

	public final void problem(CGAFileReference sourcefile, String msg) {
		getProblems().add(new CGAProblem(sourcefile, msg));
	}

	public final void problem(CGAFileReference sourcefile, Throwable t) {
		getProblems().add(new CGAProblem(sourcefile, t));
	}

	public final void problem(CGAException exc) {
		getProblems().add(new CGAProblem(exc.getSourceFile(), exc));
	}

	/**
	 * Collects the type of parameter paramIndex over every instance of every definition declared
	 * under id in the default style. When the backend also has builtin definitions for id, their
	 * instances are added too; otherwise the set holds only the declared ones, and it is empty if
	 * nothing matches.
	 */
	protected final EnumSet<ITypedNode.Type> getTypeSet(String id, int paramIndex) {
		EnumSet<ITypedNode.Type> result = EnumSet.noneOf(ITypedNode.Type.class);

		SortedIntMap<Definition> definitions = getDefaultStyle().getDeclaredDefinitions(id);
		for (Definition df : definitions.values(new Definition[definitions.size()])) {
		    for (DefinitionInstance<?> di : df.getInstances()) {
		        result.add(di.getSignature().getParamType(paramIndex));
		    }
		}

		SortedIntMap<List<DefinitionInstance<?>>> sdi = backendInfo.builtinDefinitions.get(id);
		if (sdi != null) {
			for (List<DefinitionInstance<?>> dis : sdi.values(new List[sdi.size()])) {
				for (DefinitionInstance<?> di : dis) {
					result.add(di.getSignature().getParamType(paramIndex));
				}
			}
		} else {
			return result;
		}

		return result;
	}

	/**
	 * True when the signature is a key in any of the four builtin function tables of the backend.
	 */
	public boolean isBuiltin(Signature signature) {
		return backendInfo.B_BUILTIN_FUNCTIONS.containsKey(signature) || backendInfo.F_BUILTIN_FUNCTIONS.containsKey(signature)
				|| backendInfo.S_BUILTIN_FUNCTIONS.containsKey(signature) || backendInfo.H_BUILTIN_FUNCTIONS.containsKey(signature);
	}

	/**
	 * Returns the bottom of the import stack, which the constructor set to the compilation unit,
	 * or null if the stack is empty.
	 */
	public final CGACompilationUnit getCompilationUnit() {
		return importStack.isEmpty() ? null : (CGACompilationUnit) importStack.firstElement();
	}

	/**
	 * Lazily builds and caches constraints per id and index. When the backend has no builtin entry
	 * for id and id is longer than the current scope prefix and starts with it, the prefix is
	 * stripped: with prefix a. the id a.split is looked up as split. The list stored under key
	 * paramIndex is read, and for each i below paramIndex the constraint strings of parameter i
	 * are merged across its instances into a sorted set. For paramIndex 2 that fills sets 0 and 1.
	 * If no builtin data is found, the shared empty noConstraints instance is cached under this
	 * id.
	 */
	public final Constraints getValueConstraints(String id, int paramIndex) {
		SortedIntMap<Constraints> mapIdToConstraints = valueConstraints.get(id);
		if (mapIdToConstraints == null) {
			mapIdToConstraints = new SortedIntMap<Constraints>();
			valueConstraints.put(id, mapIdToConstraints);
		}
		Constraints constraints = mapIdToConstraints.get(paramIndex);
		if (constraints == null) {
			constraints = new Constraints(paramIndex);
			SortedIntMap<List<DefinitionInstance<?>>> idToDefinitions = backendInfo.builtinDefinitions.get(id);
			String prefix = getCurrentScopePrefix();
			if (idToDefinitions == null && id.startsWith(prefix) && id.length() > prefix.length()) {
				idToDefinitions = backendInfo.builtinDefinitions.get(id.substring(prefix.length()));
			}
			if (idToDefinitions == null) {
				constraints = noConstraints(paramIndex);
			} else {
				List<DefinitionInstance<?>> definitions = idToDefinitions.get(paramIndex);
				if (definitions != null) {
					for (int i = 0; i < paramIndex; i++) {
						SortedSet<String> prmConstraints = new TreeSet<String>();
						for (DefinitionInstance<?> instance : definitions) {
							Set<String> set = instance.getSignature().getParamConstraints().get(i);
							if (set != null) {
								for (String s : set) {
									prmConstraints.add(s);
								}
							}
						}
						constraints.set(i, prmConstraints);
					}
				} else {
					constraints = noConstraints(paramIndex);
				}
			}
			mapIdToConstraints.put(paramIndex, constraints);
		}
		return constraints;
	}

	protected static final Constraints noConstraints(int paramIndex) {
		Constraints constraints = NO_CONSTRAINTS.get(paramIndex);
		if (constraints == null) {
			constraints = new Constraints(paramIndex);
			NO_CONSTRAINTS.put(paramIndex, constraints);
		}
		return constraints;
	}

	/**
	 * Compares the given file against each stacked reference's defining file with equals, from the
	 * bottom upward; a null argument throws.
	 */
	public final boolean importStackContains(XFile toFind) {
		for (CGAFileReference fileRef : importStack) {
			if (toFind.equals(fileRef.getDefiningFile())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Inside a definition this is the file the innermost definition refers to; otherwise it is the
	 * top of the import stack, and null when the stack is empty.
	 */
	public final CGAFileReference getCurrentScopeSource() {

		if (definitionsStack.isEmpty()) {
			return importStack.isEmpty() ? getCompilationUnit() : importStack.peek();
		}
		return definitionsStack.peek().getReferringCGAFile();
	}

	/**
	 * The cached prefix is cleared so that the next getCurrentScopePrefix call rebuilds it without
	 * the popped entry.
	 */
	public final CGAFileReference popImport() {
		prefix = null;
		return importStack.pop();
	}

	/**
	 * The id combines the prefix of the importing scope, computed before the push, with the alias
	 * text. The import counts as direct when only the compilation unit is on the stack, and it
	 * takes the pending annotations. After the push, the entry below the new top is the importing
	 * file, which is used as the source of any error. The import is already pushed and mapped when
	 * a duplicate or conflict exception is thrown. A default-style definition with the same id and
	 * no parameters conflicts whatever its kind; one with a single parameter conflicts only if it
	 * is an attribute.
	 */
	public final Import pushImport(ICGABuildState buildState, Tree path, StrLiteral alias, CGAPathLiteral from, Collection<String> asList)
			throws CGAException.DuplicateSymbol, CGAException.IllegalType, CGAException.UnexpectedToken, CGAException.IOError, CGAException.FileNotFound {

		String id = getCurrentScopePrefix() + alias;
		Import impt = new Import(this, buildState, path, alias, from, importStack.size() == 1, asList);
		impt.grabAnnotations(annotations);
		importStack.push(impt);

		CGAFileReference source = importStack.get(importStackSize() - 2);
		Import prev = imports.put(id, (Import) importStack.peek());
		if (prev != null) {
			throw new CGAException.DuplicateSymbol(source, "Duplicate import id '" + alias + '\'', alias.getTreeNode());
		}
		Definition conflict = getDefaultStyle().getDefinition(id, 0);
		if (conflict != null) {
			if (conflict.isConst()) {
				throw new CGAException.DuplicateSymbol(source, "Import id '" + alias + "' conflicts with const", alias.getTreeNode());
			}
			if (conflict.isAttribute()) {
				throw new CGAException.DuplicateSymbol(source, "Import id '" + alias + "' conflicts with attr", alias.getTreeNode());
			}
			if (conflict.isRule()) {
				throw new CGAException.DuplicateSymbol(source, "Import id '" + alias + "' conflicts with rule", alias.getTreeNode());
			} else {
				throw new CGAException.DuplicateSymbol(source, "Import id '" + alias + "' conflicts with function", alias.getTreeNode());
			}
		}
		conflict = getDefaultStyle().getDefinition(id, 1);
		if (conflict != null && conflict.isAttribute()) {
			throw new CGAException.DuplicateSymbol(source, "Import id '" + alias + "' conflicts with attr", alias.getTreeNode());
		}
		// Clears the cached prefix so that the new import is included the next time the prefix is
		// asked for.
		prefix = null;
		return impt;
	}

	public final Import getImport(String id) {
		return imports.get(id);
	}

	public final Collection<Import> getImports() {
		return imports.values();
	}

	/**
	 * Inside a definition this is the definition's own prefix. Otherwise each stacked reference's
	 * prefix is appended followed by a dot, and the first character is dropped. If the bottom
	 * prefix is empty and an import with prefix a is on top, the buffer is .a. and the result is
	 * a.; that result is cached until the next push or pop.
	 */
	public final String getCurrentScopePrefix() {
		if (definitionsStack.isEmpty()) {
			if (importStack.isEmpty()) {
				return "";
			}
			if (prefix != null) {
				return prefix;
			}
			StringBuilder sb = new StringBuilder();
			for (CGAFileReference cgaFileReference : importStack) {
				sb.append(cgaFileReference.getPrefix()).append('.');
			}
			return prefix = sb.length() == 0 ? "" : sb.substring(1);
		}
		return definitionsStack.peek().getPrefix();
	}

	/**
	 * Lists the import stack from bottom to top, joined by arrows.
	 */
	public final String importStackToString() {
		return TextUtilities.toString("", "->", "", importStack);
	}

	public final int importStackSize() {
		return importStack.size();
	}

	public final void setHasOcclusionQueriesRules() {
		hasOcclusionQueriesRules = true;
	}

	public final void setHasOcclusionQueriesAttrs() {
		hasOcclusionQueriesAttrs = true;
	}

	public final boolean hasOcclusionQueriesRules() {
		return hasOcclusionQueriesRules;
	}

	public final boolean hasOcclusionQueriesAttrs() {
		return hasOcclusionQueriesAttrs;
	}

	public final void setHasPrint() {
		hasPrint = true;
	}

	public final boolean hasPrint() {
		return hasPrint;
	}

	public final void setHasReport() {
		hasReport = true;
	}

	public final boolean hasReport() {
		return hasReport;
	}

	public final void addToken(Token t) {
		tokens.add(t);
	}

	/**
	 * Both bounds are inclusive, so from 2 to 4 joins three tokens; when from is greater than to,
	 * the result is empty.
	 */
	public final String getFullText(int from, int to) {
		StringBuilder fullText = new StringBuilder();
		for (int k = from; k <= to; k++) {
			fullText.append(tokens.get(k).getText());
		}
		return fullText.toString();
	}

	public final Token getToken(int idx) {
		return tokens.get(idx);
	}

	/**
	 * Environments are equal when their compilation units have equal defining files; both sides
	 * must have a compilation unit, and hashCode uses the first referent's file in the same way.
	 */
	@Override
	public final boolean equals(Object obj) {
		return (obj instanceof CGAFunctionEnvironment ? ((CGAFunctionEnvironment) obj).getCompilationUnit().getDefiningFile().equals(getCompilationUnit()
				.getDefiningFile()) : false);
	}

	@Override
	public final int hashCode() {
		return getCompilationUnit().getFirstReferent().getFile().hashCode();
	}

	/**
	 * Simple types are compared only when both sides have one, so a type without a simple type
	 * never causes a mismatch here.
	 */
	public final ITypedNode expressionWithType(ITypedNode.Type type, Tree child, Set<String> paramConstraints) throws CGAException {
		ITypedNode result = expression(type, child, paramConstraints);
		CGABackendInfo.Type t1 = type.getSimpleType();
		CGABackendInfo.Type t2 = result.getSignature().getReturnType().getSimpleType();
		if (t1 != null && t2 != null && t1 != t2) {
			throw new CGAException.TypeMismatch(this, type, result.getSignature().getReturnType(), child);
		}
		return result;
	}

	public final ITypedNode expression(ITypedNode.Type expectedType, Tree n, Set<String> paramConstraints) throws CGAException {
		ITypedNode child = null;
		switch (n.getType()) {
		case CGAParser.ID:
			String id = TreeUtilities.stripText(n);
			// A bare identifier is first tried as a formal parameter of the current definition, so
			// a current definition must exist here. After that, in a constraint context that lists
			// the id, it becomes a selector string.
			if (n.getChildCount() == 0) { // attr w/o param
				ParameterReference param = getCurrentDefinition().newFormalParameterAccess(n);
				if (param != null) {
					return param;
				}
				if (ConstraintInvocation.isConstraintIdentifier(paramConstraints) && paramConstraints.contains(id)) {
					return new SelectorStr(this, n, paramConstraints);
				}
			}
			try {
				// Resolves first in the current scope by prefixing the id. A string-returning call
				// with exactly one child is rejected in a constraint context, where a sel()
				// expression is required.
				child = new Call(this, expectedType, getCurrentScopePrefix() + id, n);
				if (child.getSignature().getReturnType() == ITypedNode.Type.STR && n.getChildCount() == 1
						&& ConstraintInvocation.isConstraintIdentifier(paramConstraints)) {
					removeCall(n);
					throw new CGAException.IllegalParameter(this, "expected sel() expression, got: '" + id + "'", n);
				}
			} catch (CGAException.NoSuchFunction e) {
				try {
					removeCall(n);
					return new Call(this, expectedType, id, n);
				} catch (CGAException ex) {
					if (n.getChildCount() == 0 && ConstraintInvocation.isConstraintIdentifier(paramConstraints)) {
						removeCall(n);
						return new SelectorStr(this, n, paramConstraints);
					}
					throw ex;
				}
			}
			break;
		case CGAParser.STRING:
			// A string becomes a selector only when the constraint set is non-empty; a null or
			// empty set gives a plain literal.
			child = paramConstraints == null || paramConstraints.isEmpty() ? new StrLiteral(this, n) : new SelectorStr(this, n, paramConstraints);
			break;
		case CGAParser.ELSE:
			child = new Else(this, n);
			break;
		case CGAParser.PERCENT:
			child = new ProbabilityLiteral(this, n);
			break;
		case CGAParser.SEL:
			child = new Sel(this, expectedType, n);
			break;
		// These operators always resolve as float calls named by the operator text, while PLUS
		// below keeps the caller's expected type.
		case CGAParser.STAR:
		case CGAParser.MINUS:
		case CGAParser.SLASH:
		case CGAParser.MOD:
			child = new Call(this, ITypedNode.Type.FLOAT, n.getText(), n);
			break;
		case CGAParser.OR:
		case CGAParser.AND:
		case CGAParser.EQ:
		case CGAParser.NEQ:
		case CGAParser.NOT:
		case CGAParser.GT:
		case CGAParser.GE:
		case CGAParser.LT:
		case CGAParser.LE:
			child = new Call(this, ITypedNode.Type.BOOL, n.getText(), n);
			break;
		case CGAParser.BOOL:
			child = new BoolLiteral(this, n);
			break;
		case CGAParser.PLUS:
			child = new Call(this, expectedType, n.getText(), n);
			break;
		// The wrapper node adds nothing itself: its first child is compiled as a float expression.
		case CGAParser.REL:
		case CGAParser.FLT:
			child = expression(ITypedNode.Type.FLOAT, n.getChild(0), paramConstraints);
			break;
		case CGAParser.NUMBER:
			child = new FloatLiteral(this, n);
			break;
		// Unary negation is resolved as the function named minus, with the node's children as its
		// arguments.
		case CGAParser.NEG:
			child = new Call(this, ITypedNode.Type.FLOAT, "-", n);
			break;
		case CGAParser.PCOND:
			child = new PFunctionConditional(this, n);
			break;
		case CGAParser.COND:
			child = new FunctionConditional(this, n);
			break;
		default:
			throw new CGAException.UnexpectedToken(this, n);
		}
		return child;
	}

	/**
	 * Whole values print without a decimal part, so 3.0 gives 3 and 2.5 gives 2.5; NaN fails the
	 * floor test and prints as NaN, and whole values outside the int range are clamped by the int
	 * cast.
	 */
	public static final String noDecimalIfInt(double d) {
		return Math.floor(d) == d ? ((int) d) + "" : d + "";
	}

	public final IRegionXFile getVersionRegion() {
		return versionRegion;
	}

	public final CGAProblems getProblems() {
		return problems;
	}

	/**
	 * Annotations gather here until the next definition, style or import takes them.
	 */
	public final void addAnnotation(Tree n) throws CGAException {
		annotations.add(new Annotation(this, n));
	}

	/**
	 * Only the annotations that Annotation.getPropagates returns survive the clear.
	 */
	public final void clearAnnotations() {
		List<Annotation> propagates = Annotation.getPropagates(annotations);
		annotations.clear();
		CollectionUtilities.addAll(annotations, propagates);
	};

	/**
	 * With propagate set, the caller receives the current list object itself, and the field is
	 * replaced by its propagating subset. Without it, the caller receives a copy and the list is
	 * emptied. In both cases the first annotation of each new name is also recorded for the
	 * environment.
	 */
	protected final List<Annotation> getAndClearAnnotations(boolean propagate) {
		List<Annotation> result = annotations;
		// the first annotation of each name is kept for the environment
		for (Annotation a : annotations) {
			if (!envAnnotations.containsKey(a.getName())) {
				envAnnotations.put(a.getName(), a);
			}
		}
		if (propagate) {
			annotations = Annotation.getPropagates(annotations);
		} else {
			result = new ArrayList<Annotation>(annotations);
			annotations.clear();
		}
		return result;
	}

	public final void setAnnotations(List<Annotation> as) {
		annotations.clear();
		annotations.addAll(as);
	}

	public final int getNumTokens() {
		return tokens.size();
	}

	public final void setTree(Tree tree) {
		this.tree = tree;

	}

	/**
	 * Returns the deepest node whose token region contains pos, trying children in order so that
	 * the first matching child wins; null if the tree is unset or pos lies outside the root.
	 */
	public final Tree getTreeNode(int pos) {
		return getTreeNode(tree, pos);

	}

	private final Tree getTreeNode(Tree tree, int pos) {
		if (tree == null) {
			return null;
		}
		if (!RegionUtilities.contains(getTreeNodeRegion((CommonTree) tree), pos)) {
			return null;
		}
		for (int i = 0; i < tree.getChildCount(); i++) {
			Tree trav = getTreeNode(tree.getChild(i), pos);
			if (trav != null) {
				return trav;
			}
		}
		return tree;
	}

	/**
	 * A negative start or stop index means the node has no token range in the stream, so the
	 * node's own token is used for that end instead.
	 */
	private final CGARegion getTreeNodeRegion(CommonTree ctree) {
		int p1 = ctree.getTokenStartIndex();
		int p2 = ctree.getTokenStopIndex();
		CGARegion region = new CGARegion(getCompilationUnit(), p1 < 0 ? ctree.getToken() : getToken(p1));
		region.add(new CGARegion(getCompilationUnit(), p2 < 0 ? ctree.getToken() : getToken(p2)));
		return region;
	}

	/**
	 * The current style is replaced before the null check, so a failed declaration leaves
	 * currentStyle null. A style named Default also becomes the default style, and pending
	 * annotations are attached with propagation.
	 */
	public final void setStyle(Tree style) throws CGAException.UnexpectedToken, CGAException.NoSuchStyle, CGAException.IllegalParentStyle {
		StyleDecl styleDecl = new StyleDecl(this, style);
		this.currentStyle = styleDecl.getStyle();
		if (this.currentStyle == null) {
			throw new CGAException.NoSuchStyle(this, style);
		}
		if ("Default".equals(styleDecl.getName())) {
			defaultStyle = this.currentStyle;
		}
		addStyle(styleDecl.getName(), this.currentStyle);
		styleDecl.addAnnotations(getAndClearAnnotations(true));
	}

	/**
	 * Only a new name gets an index: the map size after insertion minus 2 when a library style
	 * exists, else minus 1. With a library style, :cgalib added first gets -1 and Default next
	 * gets 0; without one, Default gets 0.
	 */
	private final void addStyle(String name, Style s) {
		if (styles.put(name, s) == null) {
			style2idx.put(name, getNumStyles() - (backendInfo.getLibStyle() == null ? 1 : 2));
			stylesA = null;
			stylesWoCGALIBA = null;
		}
	}

	public final Style getCurrentStyle() {
		return this.currentStyle;
	}

	/**
	 * Inside a definition this is that definition's style; otherwise it is the current style.
	 */
	public final Style getCurrentScopeStyle() {
		return this.getCurrentDefinition() == null ? getCurrentStyle() : getCurrentDefinition().getStyle();
	}

	/**
	 * Returns the previous style so that callers can restore it afterwards.
	 */
	public final Style getAndSetCurrentStyle(Style s) {
		assert s != null;
		Style prev = this.currentStyle;
		this.currentStyle = s;
		return prev;
	}

	/**
	 * The index is unboxed, so a style whose name was never registered throws here.
	 */
	public final int getIndex(Style s) {
		return style2idx.get(s.getName());
	}

	/**
	 * Both arrays are rebuilt together after any new style is added; the reduced one keeps
	 * insertion order and leaves out :cgalib.
	 */
	public final Style[] getStyles(boolean excludeLib) {
		if (stylesA == null) {
			stylesA = styles.values().toArray(new Style[styles.size()]);
			List<Style> tmp = new ArrayList<Style>(styles.size());
			for (Style s : stylesA) {
				if (s.getName().equals(":cgalib")) {
					continue;
				}
				tmp.add(s);
			}
			stylesWoCGALIBA = tmp.toArray(new Style[tmp.size()]);
		}
		return excludeLib ? stylesWoCGALIBA : stylesA;
	}

	public final Style getStyle(String name) {
		// This is a reference comparison, so only the very same string instance, such as this
		// literal, returns defaultStyle directly; any other equal string goes through the map.
		if (name == "Default") { //$NON-NLS-1$
			return defaultStyle;
		}
		Style ret = styles.get(name);
		// The library style is registered lazily on the first request for :cgalib, and it is
		// returned even when it is null.
		if (ret == null && ":cgalib".equals(name)) { //$NON-NLS-1$
			if (backendInfo.getLibStyle() != null) {
				addStyle(":cgalib", backendInfo.getLibStyle());
			}
			ret = backendInfo.getLibStyle();
		}
		return ret;
	}

	/**
	 * A style is created from olds and registered only when getStyle finds nothing under that
	 * name.
	 */
	public final Style getOrCreateStyle(String name, Style olds) {
		Style ret = getStyle(name);
		if (ret == null) {
			ret = new Style(this, name, olds);
			addStyle(name, ret);
		}
		return ret;
	}

	/**
	 * Falls back to the backend library style while no Default style exists.
	 */
	public final Style getDefaultStyle() {
		Style ret = getStyle("Default");
		return ret == null ? backendInfo.getLibStyle() : ret;
	}

	public final void addImportOverride(Definition df) throws CGAException {
		Style s = df.getStyle();
		s.addOverride(df);
	}

	/**
	 * Pending annotations are attached before any check, so they are consumed even when this
	 * method throws. A name clash with an import is reported at the definition's first child, if
	 * there is one. An existing definition with the same name and parameter count is allowed only
	 * if it is a forward rule, which gets updated. Even then, the new definition is still added to
	 * its style afterwards.
	 */
	public final void addDefinition(Definition df) throws CGAException {
		df.addAnnotations(getAndClearAnnotations(true));
		Style s = df.getStyle();
		if (getImport(df.getName()) != null) {
			Tree errTree = df.getTreeNode();
			if (errTree.getChildCount() > 0) {
				errTree = errTree.getChild(0);
			}
			throw new CGAException.DuplicateSymbol(getCurrentScopeSource(), (df.isRule() ? "Rule '" : "Function '") + df.getName()
					+ "' conflicts with import" + df, errTree);
		}
		Definition dOld = df.getStyle().getDeclaredDefinition(df.getName(), df.getParamCount());
		if (dOld != null) {
			if (dOld.isRule() && dOld.isForward()) {
				dOld.update((ICGAEnvironment) this, df);
			} else {
				throw new CGAException.DuplicateSymbol(getCurrentScopeSource(), "Duplicate " + (df.isRule() ? "Rule '" : "Function '") + df + "'",
						df.getTreeNode().getChild(0));
			}
		}
		s.addDefinition(df);
	}

	/**
	 * Lookup order is the static builtin table first, then this environment's table. A new table
	 * is stored in the static map when the signature is a builtin operation (for rules) or in one
	 * of the four builtin function tables; otherwise it goes into sig2vtable, so only those tables
	 * are filled by setVTables.
	 */
	public final <T extends DefinitionInstance<?>> RefList<T> getVTable(Signature sig) {
		if (sig.isRule()) {
			RefList<T> table = (RefList<T>) sig2builtinRVT.get(sig);
			if (table == null) {
				//not builtin, try to find in lookup table
				table = (RefList<T>) sig2vtable.get(sig);
				//if not there, create/put
				if (table == null) {
					table = new RefList<T>(RuleInstance.CLS_RuleInstance);
					if (backendInfo.BUILTIN_OPERATIONS.containsKey(sig)) {
						sig2builtinRVT.put(sig, (RefList<? extends RuleInstance>) table);
					} else {
						sig2vtable.put(sig, table);
					}
				}
			}
			return table;
		} else {
			RefList<T> table = (RefList<T>) sig2builtinFVT.get(sig);
			if (table == null) {
				//not builtin, try to find in lookup table
				table = (RefList<T>) sig2vtable.get(sig);
				//if not there, create/put
				if (table == null) {
					table = new RefList<T>(FunctionInstance.CLS_FunctionInstance);
					if (backendInfo.B_BUILTIN_FUNCTIONS.containsKey(sig)) {
						sig2builtinFVT.put(sig, (RefList<? extends FunctionInstance>) table);
					} else if (backendInfo.F_BUILTIN_FUNCTIONS.containsKey(sig)) {
						sig2builtinFVT.put(sig, (RefList<? extends FunctionInstance>) table);
					} else if (backendInfo.S_BUILTIN_FUNCTIONS.containsKey(sig)) {
						sig2builtinFVT.put(sig, (RefList<? extends FunctionInstance>) table);
					} else if (backendInfo.H_BUILTIN_FUNCTIONS.containsKey(sig)) {
						sig2builtinFVT.put(sig, (RefList<? extends FunctionInstance>) table);
					} else {
						sig2vtable.put(sig, table);
					}
				}
			}
			return table;
		}
	}

	private int getNumStyles() {
		return styles.size();
	}

	public final void setVTables() {
		try {
			// With at most one style registered there is nothing to fill.
			if (getNumStyles() <= 1) {
				return;
			}

			// Collects styles that have a parent style by their index, and the assert checks that
			// no two of them share an index.
			Style[] lookup = new Style[getNumStyles() - 1];
			for (Style trav : styles.values()) {
				if (trav.getParentStyle() == null) {
					continue;
				}
				assert lookup[getIndex(trav)] == null;
				lookup[getIndex(trav)] = trav;
			}

			// Iterates over a snapshot of the entries, so changes to sig2vtable during resolution
			// do not affect this loop.
			for (Map.Entry<Signature, RefList<? extends DefinitionInstance<?>>> entry : sig2vtable.entrySet().toArray(
					new Map.Entry[sig2vtable.size()])) {
				RefList<? extends DefinitionInstance<?>> vtable = entry.getValue();
				DefinitionInstance<?> instance = null;
				// The last non-null slot serves as the sample instance that decides between
				// function and rule handling; a table with no non-null slot is skipped.
				for (int i = 0; i < vtable.size(); i++) {
					if (vtable.get(i) != null) {
						instance = vtable.get(i);
					}
				}
				Signature sig = entry.getKey();

				// For every style in the lookup, the slot at that style's index is set to what the
				// style resolves for the signature, and styles lacking it keep their slot
				// unchanged.
				if (instance instanceof FunctionInstance) {
					for (Style scanCandidate : lookup) {
						try {
							((RefList<FunctionInstance>) vtable).set(getIndex(scanCandidate), scanCandidate.getFunctionInstance(sig, instance
									.getTreeNode()));
						} catch (CGAException.NoSuchFunction exc) {
							continue;
						}
					}
				} else if (instance instanceof RuleInstance) {
					for (Style scanCandidate : lookup) {
						try {
							((RefList<RuleInstance>) vtable).set(getIndex(scanCandidate), scanCandidate.getRuleOrShapeOp(sig, instance.getTreeNode()));
						} catch (CGAException.NoSuchRule exc) {
							continue;
						}
					}
				}
			}
		} catch (CGAException exc) {
			problem(exc);
		}
	}

	/**
	 * Removes the entry keyed by the call's tree node.
	 */
	public synchronized void removeCall(Call call, boolean clearTokens) {
		removeCall(call.getTreeNode());
	}
	
	public final synchronized void removeCall(Tree treeCall) {
		calls.remove(treeCall);
	}

	/**
	 * When a call is already recorded for the same node, the new one replaces it only if it has a
	 * first referent; otherwise the previous call is put back.
	 */
	public synchronized void addCall(Call call) {
		Call prev = calls.remove(call.getTreeNode());
		if (prev != null) {
			if (call.getFirstReferent() != null) {
				calls.put(call.getTreeNode(), call);
			} else {
				calls.put(prev.getTreeNode(), prev);
			}
		} else {
			calls.put(call.getTreeNode(), call);
		}
	}

	/**
	 * Returns the live map, so changes made through it affect this environment.
	 */
	public final Map<Tree, Call> getCalls() {
		return calls;
	}

	public final void clearTokens() {
		tokens.clear();
	}

	@Override
	public final Annotation getAnnotation(String name) {
		return envAnnotations.get(name);
	}

	/**
	 * Without a file the stored version region is returned as is; with a file, a region from
	 * offset 0 to the file length is built.
	 */
	@Override
	public final IRegionXFile getRegion() {
		return versionRegion.getFile() == null ? versionRegion : new RegionXFile(versionRegion.getFile(), 0, 0, versionRegion.getFile()
				.length());
	}

	@Override
	public final CGAFunctionEnvironment getCGAEnvironment() {
		return this;
	}

	@Override
	public final Collection<Annotation> getDirectAnnotations() {
		return envAnnotations.values();
	}

	public IDocument getDocument() {
		return document;
	}

	public CGABackendInfo getBackendInfo() {
		return backendInfo;
	}

	public final void addPreCompileAttribute(String id) {
		preCompileAttrs.add(id);
	}

	/**
	 * Both callbacks accept every event without reporting an error.
	 */
	@Override
	public CGAException handle(CGANode node, CGACommon.Event event) {
		return null;
	}

	@Override
	public CGAException handle(CGANode node, CGACommon.Event event, int index, Object value) {
		return null;
	}

	/**
	 * Uses the compilation unit, so it needs a non-empty import stack.
	 */
	@Override
	public String getName() {
		return getCompilationUnit().getName();
	}

	public final long getObjectID() {
		return oid;
	}

	/**
	 * Delegates to the build state provider given at construction.
	 */
	public final ICGABuildState getBuildState(XFile xfile) throws CGAException.IOError {
		return buildStataProvider.getBuildState(xfile);
	}

	/**
	 * Delegates path resolution to the file resolver, passing this environment as context.
	 */
	public XFile getRuleFile(CGAPathLiteral path) {
		return fileResolver.resolve(this, path);
	}

	public CGAFileResolver getCGAFileResolver() {
		return fileResolver;
	}

}
