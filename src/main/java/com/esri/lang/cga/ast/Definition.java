/*
 * Represents a named rule, function, attribute or const parsed from a definition tree. The
 * constructors resolve the style and scope prefix, rebuild the signature node, classify the kind
 * and verify the parameters. Instances are cached per signature: getTypedInstance reuses a
 * matching one or builds a RuleInstance or FunctionInstance, and retries suggested return types
 * when asked. Annotations merge those of same-named definitions in ancestor styles with the
 * definition's own.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.CGARegion;
import com.esri.lang.cga.ICGAEnvironment;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;
import org.corebounce.io.XFile;
import org.corebounce.util.TextUtilities;

/**
 * Named definition (a shape rule, function, attribute or const). Instances of the definition are created per
 * signature and kept with the definition; the definition itself is independent of its instances. Annotations of
 * definitions with the same name in parent styles are inherited.
 */
public final class Definition extends CGANode implements IAnnotated {

	/**
	 * A null defType marks a rule, so this enum covers only the non-rule kinds.
	 */
	public static enum DefType {
		FUNCTION, ATTRIBUTE, CONST;
	}

	/** node of the signature tree */
	public Tree signatureN;

	/** normalized function name including scope prefix */
	private String name; // without parameters

	/** tree of body statements */
	protected Tree bodyN;

	/** instances of this definition, one per signature */
	private final List<DefinitionInstance<?>> instances = new ArrayList<>();

	protected DefType defType = DefType.FUNCTION;
	boolean isLeaf = true;
	/**
	 * Filled lazily by getValueConstraints from the instances present at its first call.
	 */
	List<Set<String>> valueConstraints;

	private String prefix;

	private final Map<String, Annotation> annotations = new HashMap<>();

	private boolean synthetic;

	@SuppressWarnings("deprecation")
	public Definition(CGAFunctionEnvironment env, Tree tree, boolean isRule) throws CGAException.DuplicateParameter,
			CGAException.IllegalParameter, CGAException.UnexpectedToken, CGAException.NoSuchStyle {
		// With an empty scope prefix the source is the current scope's source; otherwise it is the
		// import named by the prefix minus its last character, e.g. prefix "a." looks up import
		// "a".
		super(prefix(env).length() == 0 ? env.getCurrentScopeSource() : env.getImport(prefix(env).substring(0,
				prefix(env).length() - 1)), env, tree);

		handle(CGACommon.Event.CTOR_BEGIN);

		Tree signatureNode0 = tree.getChild(0);
		String name0 = setStyle(signatureNode0);
		prefix = prefix(env);
		name = prefix + name0;
		// The rebuilt signature node carries the style-stripped name, and the original parameter
		// children are re-attached below it.
		signatureN = new TreeUtilities.Synthetic(signatureNode0, signatureNode0.getText().indexOf(name0) - 1, name0,
				signatureNode0.getType());
		for (int i = 0; i < signatureNode0.getChildCount(); i++)
			signatureN.addChild(signatureNode0.getChild(i));

		bodyN = tree.getChild(1);

		// The rule flag takes precedence over attribute or const markers; with none of them
		// defType stays FUNCTION.
		if (isRule) {
			defType = null; // is now a rule
		} else if (TreeUtilities.isAttribute(signatureNode0)) {
			defType = DefType.ATTRIBUTE;
		} else if (TreeUtilities.isConst(signatureNode0)) {
			defType = DefType.CONST;
		}

		// Rules are exempt; a dotted name on a non-synthetic function, attribute or const node is
		// rejected only when env is an ICGAEnvironment.
		if (defType != null && !(signatureNode0 instanceof TreeUtilities.Synthetic) && name0.indexOf('.') > 0
				&& env instanceof ICGAEnvironment)
			throw new CGAException.UnexpectedToken(env, signatureNode0);

		handle(CGACommon.Event.CTOR_END);

		// Runs after classification because verify checks argument counts by kind.
		verify(env);
	}

	/**
	 * Builds a rule definition from a signature alone, with placeholder parameters named p0, p1
	 * and so on. bodyN stays null, so isForward is true. Neither verify nor the constructor events
	 * run here.
	 */
	public Definition(ICGAEnvironment env, Tree tree, Signature signature) throws CGAException.UnexpectedToken,
			CGAException.NoSuchStyle {
		super((CGAFunctionEnvironment) env, tree);
		CGAFunctionEnvironment env0 = (CGAFunctionEnvironment) env;

		String naked0 = setStyle(tree);
		prefix = prefix(env0);
		name = prefix + naked0;
		style = env0.getCurrentStyle();

		signatureN = new CommonTree(new CommonToken(CGAParser.ID, signature.getName()));
		for (int i = 0; i < signature.getParamCount(); ++i)
			signatureN.addChild(new CommonTree(new CommonToken(CGAParser.ID, "p" + i)));

		defType = null;
	}

	/**
	 * Splits an optional "Style$name" prefix. With no "$" the current style is used. Otherwise the
	 * named style is looked up, or created through getOrCreateStyle with the "Default" style as
	 * second argument, and the part after "$" is returned; for example "S$r" gives style S and
	 * name "r".
	 */
	private String setStyle(Tree signatureNode0) throws CGAException.UnexpectedToken, CGAException.NoSuchStyle {
		String nakedName = TreeUtilities.stripText(signatureNode0);
		int dollarIdx = nakedName.indexOf('$');
		if (dollarIdx < 0)
			style = env.getCurrentStyle();
		else {
			style = env.getStyle(nakedName.substring(0, dollarIdx));
			if (style == null)
				style = env.getOrCreateStyle(nakedName.substring(0, dollarIdx), env.getStyle("Default"));
			nakedName = nakedName.substring(dollarIdx + 1);
		}
		// Reached when no current style is set or style creation also returned null.
		if (style == null)
			throw new CGAException.NoSuchStyle(env, signatureNode0);
		return nakedName;
	}

	private static String prefix(CGAFunctionEnvironment env) {
		return env.getCurrentScopePrefix();
	}

	@Override
	public CGARegion getRegion() {
		// Built on first use from the signature child of the tree and cached afterwards.
		if (region == null)
			region = new CGARegion(env, definingCGAFile, treeNode.getChild(0));
		return region;
	}

	public DefinitionInstance<?> getFirstInstance() {
		return instances.isEmpty() ? null : instances.get(0);
	}

	/**
	 * Verifies the signature of the node for duplicates.
	 */
	private void verify(CGAFunctionEnvironment env) throws CGAException.DuplicateParameter,
			CGAException.IllegalParameter, CGAException.UnexpectedToken {
		// Attributes allow at most one parameter and consts none. Parameter names must be unique
		// and contain no dot; for example (a, a) raises DuplicateParameter.
		if (isAttribute() && signatureN.getChildCount() > 1)
			throw new CGAException.IllegalParameter(env, "Only zero ore one argument allowed for attributes.",
					signatureN.getChild(0));
		if (isConst() && signatureN.getChildCount() > 0)
			throw new CGAException.IllegalParameter(env, "Arguments not allowed for consts.", signatureN.getChild(0));
		Set<String> names = new HashSet<>();
		for (int i = 0; i < signatureN.getChildCount(); i++) {
			String name = TreeUtilities.stripText(signatureN.getChild(i));
			if (!names.add(name))
				throw new CGAException.DuplicateParameter(env, name, treeNode);
			if (name.indexOf('.') >= 0)
				throw new CGAException.UnexpectedToken(env, signatureN.getChild(i));
		}
	}

	/**
	 * Looks up the best definition for the signature. Tries to first find a typed match instance (filtering by the
	 * <code>signature</code>'s nominal return type). If not found, creates a new instance.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public DefinitionInstance<?> getTypedInstance(CGAFunctionEnvironment env, Signature signature) throws CGAException {
		// A cached instance is reused only when its return type is valid for the requested one.
		// Otherwise a new rule or function instance is built on each call.
		DefinitionInstance<?> instance = getInstance(signature);
		if (instance != null
				&& CGACommon.isValidTypeFor(instance.getSignature().getReturnType(), signature.getReturnType()))
			return instance; // exact match
		else if (isRule() && env instanceof ICGAEnvironment)
			return new RuleInstance(getReferringCGAFile(), (ICGAEnvironment) env, this, signature);
		else
			// we have a function
			try {
				// A one-argument attribute accepts only a float argument.
				if (isAttribute() && signature.getParamCount() == 1
						&& signature.getParamType(0) != ITypedNode.Type.FLOAT)
					throw new CGAException.TypeMismatch(env,
							"Only float argument allowed for single-argument attributes.", signatureN.getChild(0));
				return new FunctionInstance(getReferringCGAFile(), env, this, signature);
			} catch (CGAException.RetryWithTypes rt) {
				// Each suggested return type is tried in order, and the first instance that
				// constructs without any exception is returned.
				for (ITypedNode.Type type : rt.getTypes())
					try {
						return new FunctionInstance(getReferringCGAFile(), env, this, signature.withReturnType(type));
					} catch (Exception ex) {
						// continue
					}
				// Reached when every retry type failed; the error names an attribute or a function
				// according to the kind.
				throw isAttribute() ? new CGAException.NoSuchAttribute(env, signature, treeNode)
						: new CGAException.NoSuchFunction(env, signature, treeNode);
			}
	}

	/**
	 * Returns the unique name of this definition including its scope prefix (but without any parameter types).
	 */
	@Override
	public String getName() {
		return name;
	}

	/** Returns the nr of formal parameters. */
	public int getParamCount() {
		return signatureN.getChildCount();
	}

	/**
	 * Returns all formal parameters of this definition by name, typed after the specified <code>sig</code>, and stores
	 * the parameter names in <code>sig</code>.
	 */
	public LinkedHashMap<String, FormalParameter> getFormalParameters(CGAFunctionEnvironment env, Signature sig)
			throws CGAException.IllegalType {
		// The map keeps the signature's child order, so iteration order matches parameter index;
		// sig needs a parameter type for every child.
		LinkedHashMap<String, FormalParameter> params = new LinkedHashMap<>();
		for (int i = 0; i < signatureN.getChildCount(); i++) {
			String name = TreeUtilities.stripText(signatureN.getChild(i));
			params.put(name, new FormalParameter(env, sig.getParamType(i), signatureN.getChild(i), i));
			sig.setParamName(i, name);
		}
		return params;
	}

	@Override
	public String toString() {
		// For example, name "f" with parameters a and b gives "f(a, b)", and with no parameters
		// just "f".
		return TextUtilities.intern(getParamCount() == 0 ? name : name
				+ TextUtilities.toString("(", ", ", ")", TreeUtilities.getChildren(signatureN)));
	}

	public boolean isForward() {
		return bodyN == null;
	}

	public void update(ICGAEnvironment env, Definition def) throws CGAException {
		// Copies the other definition's tree, name, prefix and style, and re-reads the signature
		// and body from the tree's children, so the rebuilt synthetic signature node is not kept.
		// defType and annotations stay as they were. After re-verifying, each cached instance is
		// updated with its own signature.
		this.treeNode = def.treeNode;
		this.signatureN = treeNode.getChild(0);
		this.name = def.getName();
		this.prefix = def.getPrefix();
		this.bodyN = treeNode.getChild(1);
		style = def.getStyle();

		verify((CGAFunctionEnvironment) env);
		for (DefinitionInstance<?> inst : getInstances())
			inst.update((CGAFunctionEnvironment) env, this, inst.getSignature());
	}

	public boolean isAttributeOrConst() {
		return defType == DefType.ATTRIBUTE || defType == DefType.CONST;
	}

	public boolean isRule() {
		return defType == null;
	}

	public boolean isAttribute() {
		return defType == DefType.ATTRIBUTE;
	}

	public boolean isConst() {
		return defType == DefType.CONST;
	}

	public DefType getDefinitionType() {
		return defType;
	}

	public boolean hasPrefix() {
		// A prefix of one character or less counts as no prefix.
		return prefix.length() > 1;
	}

	public List<Set<String>> getValueConstraints() {
		// Built once, with one set per parameter holding the union of every cached instance's
		// constraints at that index; later changes to the instances do not rebuild it.
		if (valueConstraints == null) {
			valueConstraints = new ArrayList<>(signatureN.getChildCount());
			for (int i = 0; i < signatureN.getChildCount(); i++)
				valueConstraints.add(new HashSet<String>());

			for (DefinitionInstance<?> inst : getInstances())
				for (int i = 0; i < signatureN.getChildCount(); i++) {
					Set<String> cons = inst.getSignature().getParamConstraints().get(i);
					if (cons != null)
						for (String s : cons)
							valueConstraints.get(i).add(s);
				}
		}
		return valueConstraints;
	}

	public String getPrefix() {
		return prefix;
	}

	public boolean hasInstances() {
		return !instances.isEmpty();
	}

	public Collection<DefinitionInstance<?>> getInstances() {
		return instances;
	}

	public void addInstance(Signature signature, DefinitionInstance<?> inst) {
		// At most one instance with a matching signature is replaced, then inst is appended, so a
		// re-added signature moves to the end and getFirstInstance may change.
		for (Iterator<DefinitionInstance<?>> it = instances.iterator(); it.hasNext();)
			if (equals(it.next().getSignature(), signature)) {
				it.remove();
				break;
			}
		instances.add(inst);
	}

	public void removeInstance(DefinitionInstance<?> inst) {
		// Removes the first instance whose signature matches under equals, which need not be inst
		// itself.
		for (Iterator<DefinitionInstance<?>> it = instances.iterator(); it.hasNext();)
			if (equals(it.next().getSignature(), inst.getSignature())) {
				it.remove();
				break;
			}
	}

	private DefinitionInstance<?> getInstance(Signature signature) {
		for (DefinitionInstance<?> inst : instances)
			if (equals(inst.getSignature(), signature))
				return inst;
		return null;
	}

	/**
	 * Signatures match when their name-and-parameter strings are equal and their return types
	 * agree, with UNKNOWN on either side matching any type. For example, FLOAT with UNKNOWN
	 * matches, but FLOAT with STR does not.
	 */
	private boolean equals(Signature s1, Signature s2) {
		ITypedNode.Type t1 = s1.getReturnType();
		ITypedNode.Type t2 = s2.getReturnType();
		if ((t1 != ITypedNode.Type.UNKNOWN && t2 != ITypedNode.Type.UNKNOWN && t1 != t2)
				|| !s1.getNameParamString().equals(s2.getNameParamString()))
			return false;
		return true;
	}

	@Override
	public XFile getDefiningFile() {
		// A forward declaration has no body and so reports no defining file.
		return isForward() ? null : super.getDefiningFile();
	}

	public boolean isLocal() {
		// Local means outside the backend's library style, defined in the compilation unit's file
		// (or the unit has no file), and not synthetic.
		return getStyle() != env.getBackendInfo().getLibStyle()
				&& (getCompilationUnit().getFile() == null || getCompilationUnit().getFile().equals(getDefiningFile()))
				&& !isSynthetic();
	}

	public Tree getBodyNode() {
		return bodyN;
	}

	public void addAnnotations(List<Annotation> annos) {
		// Inherited annotations are collected first, so this definition's own annotations, put
		// afterwards, override same-named inherited ones.
		getParentAnnotations(getStyle().getParentStyle(), annotations);
		for (Annotation a : annos)
			annotations.put(a.getName(), a);
	}

	private void getParentAnnotations(Style style, Map<String, Annotation> annos) {
		if (style != null) {
			// Recursing to the root style first lets nearer ancestors override farther ones for
			// the same annotation name.
			getParentAnnotations(style.getParentStyle(), annos);
			Definition def = style.getDeclaredDefinition(getName(), getParamCount());
			if (def != null)
				for (Map.Entry<String, Annotation> e : def.getAnnotations().entrySet())
					annos.put(e.getKey(), e.getValue());
		}

	}

	@Override
	public Annotation getAnnotation(String name) {
		return annotations.get(name);
	}

	public Map<String, Annotation> getAnnotations() {
		return annotations;
	}

	/**
	 * Returns a collection of direct annotations, excluding inherited ones.
	 * 
	 * @return collection of direct annotations
	 */
	@Override
	public Collection<Annotation> getDirectAnnotations() {
		List<Annotation> directAnnos = new ArrayList<>();
		// An annotation is direct when its style is this definition's style, compared by identity.
		for (Annotation anno : getAnnotations().values())
			if (anno.getStyle() == getStyle())
				directAnnos.add(anno);
		return directAnnos;
	}

	public boolean isSynthetic() {
		return synthetic;
	}

	/**
	 * One-way flag; once set, isLocal returns false.
	 */
	public void setSynthetic() {
		this.synthetic = true;
	}

}
