/*
 * Keeps one CGA style scope: definitions stored by name and parameter count, lookups that fall
 * back through the chain of parent styles, and resolution of function and rule calls against
 * backend builtins before program definitions. addDefinition and addOverride clear every derived
 * cache. The query methods then rebuild filtered lists and name sets lazily under the env lock and
 * keep them until the next change. Unique-name generation combines scanner keywords, builtin names
 * and declared names. Annotations are merged root-first from the ancestors, then overwritten by
 * the style's own, and the nesting depth is kept as level.
 */
package com.esri.lang.cga.ast;

import com.esri.cgapp.CGAScanner;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ICGAEnvironment;
import com.esri.lang.cga.ast.ITypedNode.Type;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.tree.Tree;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.RefList;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.collections.SortedLongMap;
import org.corebounce.io.XFile;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.IRegionXFile;
import org.corebounce.util.TextUtilities;

/**
 * Acts both as a Reference, whose first referent is the parent style, and as an IReferent that
 * other references can point at.
 */
public final class Style extends Reference<Style> implements IReferent, IAnnotated {
	// ===========================================================================================
	// Fields
	// ===========================================================================================
	public static final Class<Style>            CLS_Style              = Style.class;
	/**
	 * getReferences compares the parent style's name against this to decide whether the style
	 * itself counts as an import.
	 */
	public static final String DEFAULT = "Default";
	
	/**
	 * isBuiltin compares the style name against this value.
	 */
	public static final String CGALIB = ":cgalib";

	public static final Class<Import>           CLS_Import             = Import.class;

	public static final Class<StyleDecl>        CLS_StyleDecl          = StyleDecl.class;
	public static final Class<ParameterReference>     CLS_ParameterReference = ParameterReference.class;
	public static final Class<Call>             CLS_Call               = Call.class;
	public static final Class<Invocation>       CLS_Invocation         = Invocation.class;
	public static final Class<Reference>CLS_Reference = Reference.class;

	
	/**
	 * Kind bits computed in getDeclaredDefinitions: every definition gets RULE or FUNC, and a FUNC
	 * also gets CONST or ATTR. For example, a local const function yields FUNC|CONST|LOCAL =
	 * 1|2|16 = 19.
	 */
	public static final int FUNC        = 1;
	public static final int CONST       = 2;
	public static final int ATTR        = 4;
	public static final int RULE        = 8;

	/**
	 * LOCAL and FORWARD are set independently of the kind bits, so they can be combined with
	 * either FUNC or RULE.
	 */
	public static final int LOCAL       = 16;
	public static final int FORWARD     = 32;

	/**
	 * The composite masks evaluate to M_SCOPE = 16, M_TYPE = 9, M_MOD = 6 and M_TYPE_SCOPE = 25.
	 */
	public static final int M_SCOPE       = LOCAL;

	public static final int M_TYPE        = FUNC|RULE;
	public static final int M_MOD         = CONST|ATTR;

	public static final int M_TYPE_SCOPE  = M_TYPE|M_SCOPE;

	/**
	 * Keyed by tree node identity, so two structurally equal but distinct trees get separate
	 * entries.
	 */
	private IdentityHashMap<Tree, ParameterReference> paramsRefs = new IdentityHashMap<Tree, ParameterReference>();

	/**
	 * Maps a name to its definitions keyed by parameter count. A second definition with the same
	 * name and count replaces the first.
	 */
	private final Map<String, SortedIntMap<Definition>> definitions = new HashMap<String, SortedIntMap<Definition>>();
    
	/**
	 * Holds one override per name, and a later override with the same name replaces the earlier
	 * one.
	 */
	private final Map<String, Definition> overrides = new HashMap<String, Definition>();

	/**
	 * Public and filled from outside. hasFunction only tests membership.
	 */
	public final Set<Signature>       functions   = new HashSet<Signature>();
	
	private final String           name;

	private final Map<String, Annotation> annotations = new HashMap<String, Annotation>();

	private final List<StyleDecl> styleDeclarations = new ArrayList<StyleDecl>();

	/**
	 * The root style has 0, and each child has its parent's level plus one.
	 */
	private final int level;
	
	/**
	 * Holds the results of getDeclaredDefinitions, keyed by the packed (mask, value) pair, until
	 * clearCaches runs.
	 */
	private SortedLongMap<List<Definition>> defintionsCache;

	private Set<String> functionsCache;

	private List<Definition> attributesCache;

	private Set<String> rulesCache;

	private Set<String> allCache;

	// ===========================================================================================
	// Construction
	// ===========================================================================================

	public Style(CGAFunctionEnvironment env, String name, Style parent) {
		// The referent list is typed to Style, so the only referent added, the parent, is what
		// getFirstReferent later returns.
		super(env, null, new RefList<Style>(CLS_Style));

		handle(CGACommon.Event.CTOR_BEGIN);

		this.name   = name;
		// For example, a style whose parent's parent is the root gets level 2.
		this.level = parent == null ? 0 : parent.getLevel()+1;
		
		addReferent(parent);

		handle(CGACommon.Event.CTOR_END);
	}

	// ===========================================================================================
	// Accessors
	// ===========================================================================================

	public Style getParentStyle() {
		// The constructor adds the parent as the first referent, so this returns the parent given
		// at construction.
		return getFirstReferent();
	}

	@Override
	public String getName() {
		return name;
	}

	// ===========================================================================================
	// Methods
	// ===========================================================================================

	private static Set<String>[] allocBuiltins(int n) {
		// Java forbids creating an array of a generic type, so a raw Set array is allocated and
		// the unchecked conversion is suppressed.
		@SuppressWarnings("unchecked")
		final Set<String>[] r = new Set[n];
		return r;
	}

	/**
	 * Does not consult parents. Because getDefinitionsInternal creates a map for an unknown name,
	 * asking for an unseen name leaves an empty entry in definitions.
	 */
	public Definition getDeclaredDefinition(String name, int n) {
		synchronized (env) {
			// Take from declared definitions only
			return getDefinitionsInternal(name).get(n);
		}
	}

	/**
	 * Searches this style and then its ancestors, so the nearest style wins. For example, if a
	 * child defines f/1 and its parent defines f/1 and f/2, then f with 1 returns the child's
	 * definition and f with 2 returns the parent's.
	 */
	public Definition getDefinition(String name, int n) {
		synchronized (env) {
			Definition r = getDefinitionsInternal(name).get(n);
			if (r != null) return r;

			Style parent = getParentStyle();
			if (parent == null) return null;

			return getParentStyle().getDefinition(name, n);
		}
	}

	public SortedIntMap<Definition> getDeclaredDefinitions(String name) {
		synchronized (env) {
			return getDefinitionsInternal(name);
		}
	}

	/**
	 * Returns the declared definitions whose kind bits, ANDed with mask, equal value. For example,
	 * mask FUNC|RULE|FORWARD with value FUNC keeps non-rule, non-forward definitions, whatever
	 * their CONST, ATTR or LOCAL bits.
	 */
	public List<Definition> getDeclaredDefinitions(int mask, int value) {
		synchronized (env) {
			if (defintionsCache == null) defintionsCache = new SortedLongMap<List<Definition>>();

			// Packs mask into the high 32 bits and value into the low ones. For example, mask 41
			// with value 1 gives the key (41<<32)|1.
			long k = (((long)mask)<<32)|value;
			List<Definition> r = defintionsCache.get(k);
			if (r == null) {
				r = new ArrayList<Definition>();
				for (SortedIntMap<Definition> v : definitions.values()) {
					for (Definition n : v.values(new Definition[v.size()])) {
						int m = 0;
						// A rule never gets CONST or ATTR, and for functions isConst is checked
						// before isAttribute, so a const attribute is tagged CONST only.
						if (n.isRule()) m|=RULE;
						else            { m|=FUNC; if (n.isConst()) m|=CONST; else if (n.isAttribute()) m|=ATTR; }
						if (n.isLocal()) m|=LOCAL;
						if (n.isForward()) m|=FORWARD;
						if ((m&mask) == value) r.add(n);
					}
				}
				// The cached list itself is returned, so every caller shares the same instance
				// until the next addDefinition or addOverride.
				defintionsCache.put(k, r);
			}
			return r;
		}
	}

	/**
	 * Drops only per-instance caches. The static keyword and builtin name sets are never cleared
	 * here.
	 */
	private void clearCaches() {
		functionsCache = null;
		rulesCache     = null;
		allCache       = null;
		defintionsCache = null;
		attributesCache = null;
	}

	/**
	 * Keyed by parameter count, so adding f/2 twice keeps only the second.
	 */
	public void addDefinition(Definition n) {
		synchronized (env) {
			// getDefinitionsInternal creates the map for a name not seen before.
			getDefinitionsInternal(n.getName()).put(n.getParamCount(), n);
			clearCaches();
		}
	}

	public void addOverride(Definition n) {
		synchronized (env) {
			overrides.put(n.getName(), n);
			clearCaches();
		}
	}

	/**
	 * Returns the values view of the map, so it reflects later addOverride calls.
	 */
	public Collection<Definition> getOverrides() {
		return overrides.values();
	}

	/**
	 * Creates and stores an empty map on first access, which is why callers never see null here.
	 */
	private SortedIntMap<Definition> getDefinitionsInternal(String name) {
		SortedIntMap<Definition> r = definitions.get(name);
		if (r == null) {
			r = new SortedIntMap<Definition>();
			definitions.put(name, r);
		}
		return r;
	}

	// ===========================================================================================
	// Static Construction
	// ===========================================================================================

	private static Set<String>               keywords = null;
	// Builtin names per kind mask
	private static Set<String>[]             builtins = allocBuiltins(16);

	private static void setKeywords(Set<String> v) {
		keywords = v;
	}

	private static void setBuiltins(Set<String> v, int kinds) {
		builtins[kinds] = v;
	}

	/**
	 * Built once from CGAScanner.KEYWORDS and shared by all styles. The local set shadows the
	 * static field until it is stored.
	 */
	public static Set<String> getKeywords() {
		if (keywords == null) {
			Set<String> keywords = new HashSet<String>();
			for (String name : CGAScanner.KEYWORDS) {
				keywords.add(name);
			}
			setKeywords(keywords);
		}
		return keywords;
	}

	/**
	 * Caches one name set per kind combination in a static array of 16 slots, so kinds must be
	 * below 16. FUNC collects function signatures, RULE collects rule signatures, and FUNC|RULE
	 * (9) collects both. The set is built from the env of the first caller and then shared by all
	 * styles.
	 */
	public Set<String> getBuiltins(int kinds) {
		if (builtins[kinds] == null) {
			Set<String> names = new HashSet<String>();
			if ((kinds&FUNC) != 0) {
				for (Signature sig : env.getBuiltins()) {
					if (!sig.isFunction()) continue;
					names.add(sig.getName());
				}
			}
			if ((kinds&RULE) != 0) {
				for (Signature sig : env.getBuiltins()) {
					if (!sig.isRule()) continue;
					names.add(sig.getName());
				}
			}
			setBuiltins(names, kinds);
		}
		return builtins[kinds];
	}

	/**
	 * Names of declared non-rule, non-forward definitions, including consts and attributes, local
	 * or not.
	 */
	public Set<String> getDeclaredFunctions() {
		synchronized (env) {
			if (functionsCache == null) {
				functionsCache = new HashSet<String>();
				for (Definition n : getDeclaredDefinitions(FUNC|RULE|FORWARD, FUNC)) functionsCache.add(n.getName());
			}
			return functionsCache;
		}
	}

	/**
	 * Takes attributes with zero or one parameter. The first pass keeps the unprefixed ones, and
	 * the second pass keeps prefixed ones only when the name minus its prefix was not already
	 * taken by an unprefixed attribute.
	 */
	public List<Definition> getDeclaredAttributes() {
		synchronized (env) {
			if (attributesCache == null) {
				attributesCache = new ArrayList<Definition>();
				final Set<String> names = new HashSet<String>();
				for (Definition n : getDeclaredDefinitions(FUNC|RULE, FUNC)) {
					if (!n.isAttribute()) continue;
					if (n.hasPrefix()) continue;
					if (n.getParamCount() >= 2) continue;
					attributesCache.add(n);
					names.add(n.getName());
				}
				// The mask FUNC|RULE with value FUNC does not exclude FORWARD, so forward
				// attributes are also considered.
				for (Definition n : getDeclaredDefinitions(FUNC|RULE, FUNC)) {
					if (!n.isAttribute()) continue;
					if (!n.hasPrefix()) continue;
					if (n.getParamCount() >= 2) continue;
					// For example, a name "abc" with prefix "a" yields "bc", which is skipped if
					// an unprefixed "bc" attribute exists.
					String name = n.getName().substring(n.getPrefix().length());
					if (names.contains(name)) continue;
					attributesCache.add(n);
				}
			}
			return attributesCache;
		}
	}

	/**
	 * Names of declared non-forward rules, local or not.
	 */
	public Set<String> getDeclaredRules() {
		synchronized (env) {
			if (rulesCache == null) {
				rulesCache = new HashSet<String>();
				for (Definition n : getDeclaredDefinitions(FUNC|RULE|FORWARD, RULE)) rulesCache.add(n.getName());
			}
			return rulesCache;
		}
	}

	/**
	 * An empty string passes. Otherwise the first character must start an identifier and every
	 * later one must continue it.
	 */
	public static boolean isCGAname(String v) {
		// allow empty string
		if (0 < v.length()) {
			if (!CGAScanner.isIdStart(v.charAt(0))) return false;
			for (int i=1; i<v.length(); i++) if (!CGAScanner.isIdPart(v.charAt(i))) return false;
		}
		return true;
	}

	/**
	 * Generate a name that is unique in the declcared scope
	 * even for global scope this may not be a world scope
	 */
	public String makeUniqueCGAName(String v) {
		// Sanitising with userDefined false means any dot is replaced before the name is made
		// unique.
		synchronized (env) {
			v = makeCGAname(v, false);
			// Built once per cache lifetime from keywords, builtin function and rule names, and
			// this style's declared function and rule names. Adding a definition clears it.
			if (allCache == null) {
				allCache = new HashSet<String>();
				CollectionUtilities.addAll(allCache, getKeywords());
				CollectionUtilities.addAll(allCache, getBuiltins(FUNC|RULE));
				CollectionUtilities.addAll(allCache, getDeclaredFunctions());
				CollectionUtilities.addAll(allCache, getDeclaredRules());
			}
			return TextUtilities.makeUniqueByNumber(v, allCache, true);
		}
	}

	/**
	 * Turns an arbitrary string into an identifier. An empty string first becomes "_".
	 */
	public static String makeCGAname(String v, boolean userDefined) {
		final StringBuilder s = new StringBuilder(v);
		if (s.length() == 0)
			s.append('_');
		// Inserting '_' shifts the original first character to index 1, so the loop below then
		// checks it as an identifier part.
		if (!CGAScanner.isIdStart(s.charAt(0)) || s.charAt(0)=='.') s.insert(0, '_');
		if (userDefined) {
			for (int i=1; i<s.length(); i++) if (!CGAScanner.isIdPart(s.charAt(i))) s.replace(i, i+1, "_");
		} else {
			// With userDefined false a dot is replaced even when the scanner accepts it as an
			// identifier part, so the result contains no dots.
			for (int i=1; i<s.length(); i++) if (!CGAScanner.isIdPart(s.charAt(i)) || s.charAt(i)=='.') s.replace(i, i+1, "_");
		}
		return s.toString();
	}

	// ===========================================================================================
	// TypedSyntaxNode - IReferent - ITypedNode
	// ===========================================================================================

	public <T extends Reference<?>> List<T> getReferences(Class<T> clazz, int mask, int value) {
		// Collects this style's parameter references and the environment's calls, invocations and
		// imports that are instances of clazz. mask and value filter only the imports. For
		// example, mask LOCAL with value 0 keeps non-local imports only.
		synchronized (env) {
			List<T> references = new ArrayList<T>();
			for (ParameterReference ref : paramsRefs.values()) {
				if (clazz.isAssignableFrom(ref.getClass())) references.add((T) ref);
			}
			for (Call ref : env.getCalls().values()) {
				if (clazz.isAssignableFrom(ref.getClass())) references.add((T) ref);
			}
			// Invocations are only available when env also implements ICGAEnvironment.
			if (env instanceof ICGAEnvironment) {
				for (IInvocation ref : ((ICGAEnvironment)env).getInvocations()) {
					if (clazz.isAssignableFrom(ref.getClass())) references.add((T) ref);
				}
			}
			// An import's kind bits contain at most LOCAL, so mask bits other than LOCAL match
			// only when value leaves them zero.
			for (Import ref : env.getImports()) {
				if (clazz.isAssignableFrom(ref.getClass())) {
					int m = 0;
					if (ref.isLocal()) m |= LOCAL;
					if ((m&mask) == value) references.add((T) ref);
				}
			}
			// Style imports
			if (clazz.isAssignableFrom(CLS_StyleDecl) && !getParentStyle().getName().equals(DEFAULT)) {
				// The style itself is counted as a StyleDecl reference only when its parent is not
				// the style named DEFAULT.
				references.add((T) this); // treat same styles as imports
			}
			return references;
		}
	}

	// ===========================================================================================
	// Namespace
	// ===========================================================================================

	// Named functions, attributes, rules and input parameters
	// Types are resolved later
	public void put(ParameterReference n) {
		// One entry per tree node. Putting a reference for the same node again replaces the
		// earlier one.
		synchronized (env) {
			paramsRefs.put(n.getTreeNode(), n);
			// Builtins and definitions are resolved in other ways
		}
	}

	// ===========================================================================================
	// Definitions
	// ===========================================================================================

	public Collection<DefinitionInstance<?>> getDefinitionInstances(String name, int n) {
		// Uses an identity set, so the same instance reached through both the program definition
		// and the backend builtins appears once.
		IdentityHashSet<DefinitionInstance<?>> result = new IdentityHashSet<DefinitionInstance<?>>();
		// Program definition
		Definition definition = getDefinition(name, n);
		if (definition != null) {
			CollectionUtilities.addAll(result, definition.getInstances());
		}
		// Backend builtin definitions
		SortedIntMap<List<DefinitionInstance<?>>> definitions = env.getBackendInfo().builtinDefinitions.get(name);
		// Backend builtin instances are looked up by name and then by parameter count, and either
		// level may be absent.
		if (definitions != null) {
			List<DefinitionInstance<?>> instances = definitions.get(n);
			if (instances != null) CollectionUtilities.addAll(result, instances);
		}
		return result;
	}

	/**
	 * Picks the builtin table by declared return type. For any other return type it probes the
	 * BOOL, FLOAT and STR tables and returns the match if exactly one table has one, or null if
	 * none does.
	 */
	public FunctionInstance getBuiltinFunctionInstance(Signature signature, Tree treeNode) throws CGAException.RetryWithTypes  {
		final CGABackendInfo ctx = env.getBackendInfo();

		Type type = signature.getReturnType();

		// The default branch never probes the HANDLE table.
		switch (type) {
			case HANDLE:
				return ctx.H_BUILTIN_FUNCTIONS.get(signature);
			case BOOL:
				return ctx.B_BUILTIN_FUNCTIONS.get(signature);
			case FLOAT:
				return ctx.F_BUILTIN_FUNCTIONS.get(signature);
			case STR:
				return ctx.S_BUILTIN_FUNCTIONS.get(signature);
			default:{
				// lookup similar signatures
				final FunctionInstance b = ctx.B_BUILTIN_FUNCTIONS.get(signature);
				final FunctionInstance f = ctx.F_BUILTIN_FUNCTIONS.get(signature);
				final FunctionInstance s = ctx.S_BUILTIN_FUNCTIONS.get(signature);
				// resolved
				if (b == null && f == null && s == null) return null;
				// Each of these three checks accepts a single hit only.
				if (b != null && f == null && s == null) return b;
				if (b == null && f != null && s == null) return f;
				if (b == null && f == null && s != null) return s;
				// not resolved
				Type[] types = new ITypedNode.Type[0];
				// The candidate types are appended in the order STR, FLOAT, BOOL. For example,
				// hits in the BOOL and FLOAT tables give [FLOAT, BOOL].
				if (s != null) types = ArrayUtilities.append(types, ITypedNode.Type.STR);
				if (f != null) types = ArrayUtilities.append(types, ITypedNode.Type.FLOAT);
				if (b != null) types = ArrayUtilities.append(types, ITypedNode.Type.BOOL);
				// The caller is expected to retry the call once for each listed return type.
				throw new CGAException.RetryWithTypes(env, types, treeNode);
			}
		}
	}

	/**
	 * Builtins take priority over program definitions of the same signature, and a RetryWithTypes
	 * from the builtin lookup propagates unchanged.
	 */
	public FunctionInstance getFunctionInstance(Signature signature, Tree treeNode) throws CGAException {
		FunctionInstance instance;
		// check builtin first but it may throw if many must be attempted
		instance = getBuiltinFunctionInstance(signature, treeNode);
		if (instance != null) return instance;
		// Find program function, if any
		Definition d = getDefinition(signature.getName(), signature.getParamCount());
		// Program definition
 		if (d != null && !d.isRule()) instance = (FunctionInstance)d.getTypedInstance(env, signature);
		// Signal error
		if (instance == null) {
			// An attribute that cannot be instantiated for this signature is reported as a missing
			// attribute rather than a missing function.
			if (d != null && d.isAttribute()) {
				throw new CGAException.NoSuchAttribute(env, signature, treeNode);
			}
			throw new CGAException.NoSuchFunction(env, signature, treeNode);
		}
		return instance;
	}

	/**
	 * With no argument type candidates, only the zero-argument signature is tried.
	 */
	public List<FunctionInstance> getFunctionInstances(String name, Type type, Type[][] nodesTypes, Tree treeNode) {
		// Collects every resolvable instance, failures are skipped
		List<FunctionInstance> r = new ArrayList<FunctionInstance>();
		// Any failure, including RetryWithTypes, is swallowed, so ambiguous builtins contribute no
		// instance.
		if (nodesTypes.length == 0) {
			try{
				FunctionInstance instance = getFunctionInstance(Signature.function(type, name), treeNode);
				if (instance != null) r.add(instance);
			}catch(Throwable e){
			}
		}else{
			// Each type combination produced by ArrayUtilities.permutations is tried separately,
			// and every success is collected.
			for (Type[] types : ArrayUtilities.permutations(nodesTypes)) {
				try{
					FunctionInstance instance = getFunctionInstance(Signature.function(type, name, types), treeNode);
					if (instance != null) r.add(instance);
				}catch(Throwable e){
				}
			}
		}
		return r;
	}

	/**
	 * Builtin shape operations come first. Otherwise the nearest definition for the name and
	 * parameter count is used only if it is a rule, and anything else ends in NoSuchRule.
	 */
	public RuleInstance getRuleOrShapeOp(Signature signature, Tree treeNode) throws CGAException {
		RuleInstance instance;

		// Find builtin shape operation
		instance = env.getBackendInfo().BUILTIN_OPERATIONS.get(signature);

		// Program definition
		if (instance == null) {
			Definition d = getDefinition(signature.getName(), signature.getParamCount());
			// A non-rule definition with a matching name and count is ignored here and leads to
			// NoSuchRule.
			if (d != null && d.isRule()) instance = (RuleInstance)d.getTypedInstance(env, signature);
		}
		if (instance == null) {
			throw new CGAException.NoSuchRule(env, signature, treeNode);
		}

		return instance;
	}

	// ===========================================================================================
	// Misc
	// ===========================================================================================

	public boolean sameOrParentOf(Style postrule) {
		// Walks up from postrule through its parents. For example, the root is the same as or a
		// parent of its grandchild, but a child is not the same as or a parent of the root.
		if (this == postrule) return true;
		Style postrules = postrule.getParentStyle();
		if (postrules == null) return false;
		return sameOrParentOf(postrules);
	}

	// Style Annotations
	void _addAnnotations(List<Annotation> annotations) {

		// Get parent annotations recursively
		getParentAnnotations(getParentStyle(), this.annotations);

		// after parent annotations are inherited overwrite with local
		for (Annotation annotation : annotations) {
			// Local annotations are put after the inherited ones, so a local annotation replaces
			// an inherited one with the same name.
			this.annotations.put(annotation.getName(), annotation);
		}
	}

	/**
	 * Recurses to the root before copying, so nearer ancestors overwrite farther ones with the
	 * same name.
	 */
	void getParentAnnotations(Style style, Map<String, Annotation> annotations) {
		if (style != null) {
			// Each ancestor's map may already hold what it inherited, so copying it again only
			// repeats entries that are then overwritten in the same order.
			getParentAnnotations(style.getParentStyle(), annotations);
			for (Map.Entry<String, Annotation> annotation : style.getAnnotations().entrySet()) {
				annotations.put(annotation.getKey(), annotation.getValue());
			}
		}
	}

	// CGA Directives
	public Map<String, Annotation> getAnnotations() {
		return annotations;
	}

	@Override
	public Annotation getAnnotation(String name) {
		return annotations.get(name);
	}

	@Override
	public Collection<Annotation> getDirectAnnotations() {
		// Always empty, so the merged annotations are reachable only through getAnnotation and
		// getAnnotations.
		return Collections.emptySet();
	}

	// ===========================================================================================
	// Misc
	// ===========================================================================================

	public boolean hasFunction(Signature signature) {
		// Checks only the public functions set, not the definitions map or the builtins.
		return functions.contains(signature);
	}

	public boolean hasAttribute(String attributeName) {
		// Looks up the name with zero and one parameter through the parent chain. Either one
		// counts if it is an unprefixed attribute.
		Definition n = getDefinition(attributeName, 0);
		Definition fn = getDefinition(attributeName, 1);
		return (n != null && n.isAttribute() && !n.hasPrefix())
			|| (fn != null && fn.isAttribute() && !fn.hasPrefix());
	}

	// ===========================================================================================
	// File
	// ===========================================================================================

	@Override
	public XFile getFile() {
		// A style has no file of its own, so callers must not ask for one.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isBuiltin() {
		// Only the style named CGALIB counts as builtin.
		return getName().equals(CGALIB);
	}

	@Override
	public String getPrefix() {
		return "";
	}

	// ===========================================================================================
	// Imports
	// ===========================================================================================

	public void addDeclaration(StyleDecl n) {
		// Appends in call order and keeps duplicates.
		styleDeclarations.add(n);
		
	}
	
	public List<StyleDecl> getDeclarations(){
		return styleDeclarations;
	}

	@Override
	public String toString() {
		return getName();
	}

	public static Tree createSyntheticStyle(String name) {
		// Builds a STYLE node with a single ID child that carries the given name.
		Tree style = new TreeUtilities.Synthetic(null, "style", CGAParser.STYLE);
		style.addChild(new TreeUtilities.Synthetic(null, name, CGAParser.ID));
		return style;
	}

	@Override
	protected int getTokenEndIndexFull() {
		// Returns -1 when no tree node is attached, instead of delegating.
		return treeNode == null ? -1 : super.getTokenEndIndexFull();
	}
	@Override
	public IRegionXFile getFullRegion() {
		// Returns null when no tree node is attached, instead of delegating.
		return treeNode == null ? null : super.getFullRegion();
	}
	public int getLevel() {
		// Depth computed once in the constructor from the parent's level.
		return level;
	}

}
