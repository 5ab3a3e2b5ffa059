/*
 * Builds the table of builtin CGA functions and operations for a given builtins class and emits a
 * compiled class for a CGA environment. getBackend always constructs a wrapper instance; on the
 * first call for a class, the wrapper constructs an inner non-wrapper instance that reflects over
 * the class's static methods, adds fixed operator, conversion and print signatures, and stores
 * itself in a static cache. Each wrapper then copies those tables via init, sharing the selector
 * names and per-signature parameter class map by reference. generateClass uses the copied tables
 * through ByteCodeContext and ByteCodeGenerator to write class-level annotations, then a method
 * for each function and rule instance. getParamClass reads back the Java parameter types recorded
 * while builtin signatures were built.
 */
package com.esri.lang.cga.backend;

import static com.esri.gc.Path.P_CONV;
import static com.esri.gc.Path.P_LOGIC;
import static com.esri.gc.Path.P_MATH;
import static com.esri.gc.Path.P_MISC;
import static com.esri.gc.Path.P_PRINT;
import static com.esri.gc.Path.P_STRING;

import com.esri.cgac.Activator;
import com.esri.gc.Default;
import com.esri.gc.Hidden;
import com.esri.gc.ParamName;
import com.esri.gc.Scale;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionCompiler;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ICGAEnvironment;
import com.esri.lang.cga.ast.Constraints;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.FunctionInstance;
import com.esri.lang.cga.ast.ITypedNode;
import com.esri.lang.cga.ast.ITypedNode.Type;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.OperationInstance;
import com.esri.lang.cga.ast.RuleInstance;
import com.esri.lang.cga.ast.ScaledInvocation;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.Style;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.bytecode.AnnotationInfo;
import org.corebounce.bytecode.AttributeRuntimeVisibleAnnotations;
import org.corebounce.bytecode.ClassInfo;
import org.corebounce.bytecode.JType;
import org.corebounce.bytecode.MethodInfo;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.io.XFile;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.EnumUtilities;
import org.corebounce.util.TextUtilities;

public final class ByteCodeBackend extends CGABackendInfo {
	/**
	 * Cache of fully registered backends keyed by builtins class; only the non-wrapper
	 * construction path writes it, and later getBackend calls for the same class copy from the
	 * cached entry instead of reflecting again.
	 */
	private static final Map<Class<?>, ByteCodeBackend> cls2backend = new HashMap<Class<?>, ByteCodeBackend>();
	final Class<?> builtins;
	/**
	 * Per signature, maps a CGA parameter index to the JType of the matching Java parameter; Scale
	 * parameters do not get their own index (see off).
	 */
	private Map<Signature, SortedIntMap<JType>> paramClassName = new HashMap<Signature, SortedIntMap<JType>>();

	/**
	 * With wrapper true, a cached backend is reused if present; otherwise a non-wrapper backend is
	 * built recursively, registering and caching itself, and this wrapper then copies it in init.
	 * With wrapper false, this constructor is reached only when the cache has no entry, so backend
	 * is this and registration fills this instance.
	 */
	private ByteCodeBackend(Class<?> builtins, boolean wrapper) {
		this.builtins = builtins;
		ByteCodeBackend backend = cls2backend.get(builtins);
		if (backend == null) {
			backend = wrapper ? new ByteCodeBackend(builtins, false) : this;
		}
		if (!wrapper) {
			try {
				final Set<Signature> builtinSignatures = new HashSet<Signature>();
				for (Method m : builtins.getDeclaredMethods()) {
					// Only static methods are exposed as builtins, and names beginning with
					// "$SWITCH_TABLE$" or "_$" are excluded.
					if ((m.getModifiers() & Modifier.STATIC) != 0 && !m.getName().startsWith("$SWITCH_TABLE$") && !m.getName().startsWith("_$")) {
						Signature sig = getSignature(m);
						// Two Java overloads that map to the same CGA signature are registered
						// once, because the set's add returns false for the second one.
						if (builtinSignatures.add(sig)) {
							if (sig.isFunction()) {
								backend.addBuiltinFunction(null, new FunctionInstance(sig));
							} else {
								backend.addBuiltinOperation(null, new OperationInstance(getSignature(m)));
							}
						}
					}
				}
				// Fixed signatures follow: logic, arithmetic, string concatenation with a bool or
				// float on either side, equality and ordering comparisons, and conversions to
				// float, each filed under its path constant.
				final ITypedNode.Type BOOL = ITypedNode.Type.BOOL;
				final ITypedNode.Type FLOAT = ITypedNode.Type.FLOAT;
				final ITypedNode.Type STR = ITypedNode.Type.STR;
				backend.addBuiltinFunction(P_LOGIC, new FunctionInstance(Signature.function(BOOL, "!", BOOL)));
				backend.addBuiltinFunction(P_LOGIC, new FunctionInstance(Signature.function(BOOL, "||", BOOL, BOOL)));
				backend.addBuiltinFunction(P_LOGIC, new FunctionInstance(Signature.function(BOOL, "&&", BOOL, BOOL)));
				backend.addBuiltinFunction(P_MATH, new FunctionInstance(Signature.function(FLOAT, "-", FLOAT)));
				backend.addBuiltinFunction(P_MATH, new FunctionInstance(Signature.function(FLOAT, "-", FLOAT, FLOAT)));
				backend.addBuiltinFunction(P_MATH, new FunctionInstance(Signature.function(FLOAT, "+", FLOAT, FLOAT)));
				backend.addBuiltinFunction(P_STRING, new FunctionInstance(Signature.function(STR, "+", STR, BOOL)));
				backend.addBuiltinFunction(P_STRING, new FunctionInstance(Signature.function(STR, "+", STR, FLOAT)));
				backend.addBuiltinFunction(P_STRING, new FunctionInstance(Signature.function(STR, "+", BOOL, STR)));
				backend.addBuiltinFunction(P_STRING, new FunctionInstance(Signature.function(STR, "+", FLOAT, STR)));
				backend.addBuiltinFunction(P_STRING, new FunctionInstance(Signature.function(STR, "+", STR, STR)));
				backend.addBuiltinFunction(P_MATH, new FunctionInstance(Signature.function(FLOAT, "*", FLOAT, FLOAT)));
				backend.addBuiltinFunction(P_MATH, new FunctionInstance(Signature.function(FLOAT, "/", FLOAT, FLOAT)));
				backend.addBuiltinFunction(P_MATH, new FunctionInstance(Signature.function(FLOAT, "%", FLOAT, FLOAT)));
				backend.addBuiltinFunction(P_LOGIC, new FunctionInstance(Signature.function(BOOL, "==", BOOL, BOOL)));
				backend.addBuiltinFunction(P_LOGIC, new FunctionInstance(Signature.function(BOOL, "==", FLOAT, FLOAT)));
				backend.addBuiltinFunction(P_LOGIC, new FunctionInstance(Signature.function(BOOL, "==", STR, STR)));
				backend.addBuiltinFunction(P_LOGIC, new FunctionInstance(Signature.function(BOOL, "!=", BOOL, BOOL)));
				backend.addBuiltinFunction(P_LOGIC, new FunctionInstance(Signature.function(BOOL, "!=", FLOAT, FLOAT)));
				backend.addBuiltinFunction(P_LOGIC, new FunctionInstance(Signature.function(BOOL, "!=", STR, STR)));
				backend.addBuiltinFunction(P_LOGIC, new FunctionInstance(Signature.function(BOOL, "<", FLOAT, FLOAT)));
				backend.addBuiltinFunction(P_LOGIC, new FunctionInstance(Signature.function(BOOL, "<", STR, STR)));
				backend.addBuiltinFunction(P_LOGIC, new FunctionInstance(Signature.function(BOOL, "<=", FLOAT, FLOAT)));
				backend.addBuiltinFunction(P_LOGIC, new FunctionInstance(Signature.function(BOOL, "<=", STR, STR)));
				backend.addBuiltinFunction(P_LOGIC, new FunctionInstance(Signature.function(BOOL, ">", FLOAT, FLOAT)));
				backend.addBuiltinFunction(P_LOGIC, new FunctionInstance(Signature.function(BOOL, ">", STR, STR)));
				backend.addBuiltinFunction(P_LOGIC, new FunctionInstance(Signature.function(BOOL, ">=", FLOAT, FLOAT)));
				backend.addBuiltinFunction(P_LOGIC, new FunctionInstance(Signature.function(BOOL, ">=", STR, STR)));
				// These two names start with "#", the same prefix getSignature gives deprecated or
				// hidden methods.
				backend.addBuiltinFunction(P_MATH, new FunctionInstance(Signature.function(FLOAT, "#~", FLOAT)));
				backend.addBuiltinFunction(P_MATH, new FunctionInstance(Signature.function(FLOAT, "#\'", FLOAT)));
				backend.addBuiltinFunction(P_CONV, new FunctionInstance(Signature.function(FLOAT, "float", BOOL)));
				backend.addBuiltinFunction(P_CONV, new FunctionInstance(Signature.function(FLOAT, "float", FLOAT)));
				backend.addBuiltinFunction(P_CONV, new FunctionInstance(Signature.function(FLOAT, "float", STR)));
				// The getObjectAttr overloads exist only when the builtins class exposes a public
				// field named env; the same test in generateClass decides whether their
				// implementations are generated.
				if (isCGAFunctionBuiltins(builtins)) {
					backend.addBuiltinFunction(P_MISC, new FunctionInstance(Signature.function(BOOL, "getObjectAttr", STR)));
					backend.addBuiltinFunction(P_MISC, new FunctionInstance(Signature.function(FLOAT, "getObjectAttr", STR)));
					backend.addBuiltinFunction(P_MISC, new FunctionInstance(Signature.function(STR, "getObjectAttr", STR)));
					backend.addBuiltinFunction(P_MISC, new FunctionInstance(Signature.function(BOOL, "getObjectAttr", STR, BOOL)));
					backend.addBuiltinFunction(P_MISC, new FunctionInstance(Signature.function(FLOAT, "getObjectAttr", STR, BOOL)));
					backend.addBuiltinFunction(P_MISC, new FunctionInstance(Signature.function(STR, "getObjectAttr", STR, BOOL)));
				}
				backend.addBuiltinOperation(P_PRINT, new OperationInstance(Signature.operation("print", BOOL)));
				backend.addBuiltinOperation(P_PRINT, new OperationInstance(Signature.operation("print", FLOAT)));
				backend.addBuiltinOperation(P_PRINT, new OperationInstance(Signature.operation("print", STR)));
				// These two operations take no parameters and have no path.
				backend.addBuiltinOperation(null, new OperationInstance(Signature.operation("#[")));
				backend.addBuiltinOperation(null, new OperationInstance(Signature.operation("#]")));
				// For each selector that has an enum class, its constant names are converted to
				// CGA names and stored at the selector's ordinal.
				for (CGAEnvironment.Selector sel : CGAEnvironment.Selector.valuesro()) {
					Class<?> cls = sel.getSelClass();
					if (null != cls) {
						final String[] names = EnumUtilities.toStringArray(cls);
						for (int i = 0; i < names.length; i++) {
							names[i] = ByteCodeGenerator.toCGAName(names[i]);
						}
						backend.selectors[sel.ordinal()] = names;
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			cls2backend.put(builtins, backend);
		}
		if (wrapper) {
			init(backend);
		}
	}

	/**
	 * Class.getField finds only public fields, including inherited ones; a missing field throws,
	 * and the swallowed exception makes the result false.
	 */
	private static boolean isCGAFunctionBuiltins(Class<?> builtins) {
		try {
			if (null != builtins.getField("env"))
				return true;
		} catch (Throwable t) {
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	protected void init(ByteCodeBackend backend) {
		CollectionUtilities.addAll(BUILTIN_SIGNATURES, backend.BUILTIN_SIGNATURES);
		B_BUILTIN_FUNCTIONS.putAll(backend.B_BUILTIN_FUNCTIONS);
		F_BUILTIN_FUNCTIONS.putAll(backend.F_BUILTIN_FUNCTIONS);
		S_BUILTIN_FUNCTIONS.putAll(backend.S_BUILTIN_FUNCTIONS);
		H_BUILTIN_FUNCTIONS.putAll(backend.H_BUILTIN_FUNCTIONS);
		BUILTIN_OPERATIONS.putAll(backend.BUILTIN_OPERATIONS);
		for (Map.Entry<String, SortedIntMap<List<DefinitionInstance<?>>>> e : backend.builtinDefinitions.entrySet()) {
			this.builtinDefinitions.put(e.getKey(), new SortedIntMap<List<DefinitionInstance<?>>>(e.getValue()));
		}
		this.selectors = backend.selectors;
		this.paramClassName = backend.paramClassName;
	}

	private Signature getSignature(Method method) {
		// Deprecated or Hidden methods get a leading "#" on their CGA name; a void return makes an
		// operation, anything else a function whose return type is converted to a CGA type.
		String name = method.getAnnotation(Deprecated.class) != null || method.getAnnotation(Hidden.class) != null ? "#" + ByteCodeGenerator.toCGAName(method.getName())
				: ByteCodeGenerator.toCGAName(method.getName());
		Signature sig = method.getReturnType() == ClassUtilities.CLS_void ? Signature.operation(name, ByteCodeGenerator.toCGATypes(method.getParameterTypes())) : Signature.function(
				ByteCodeGenerator.toCGAType(method.getReturnType()), name, ByteCodeGenerator.toCGATypes(method.getParameterTypes()));
		com.esri.gc.Path annotation = method.getAnnotation(com.esri.gc.Path.class);
		if (annotation != null) {
			sig.setPath(annotation.value());
		}
		Class<?>[] pts = method.getParameterTypes();
		Annotation[][] annotatons = method.getParameterAnnotations();
		// Java index i maps to CGA index i minus the number of Scale parameters before it. For the
		// parameters (float, Scale, String), the Scale at i=1 and the String at i=2 both get index
		// 1, so a Scale's constraint attaches to the parameter that follows it.
		for (int i = 0; i < pts.length; i++) {
			final String clsName = pts[i].getName();
			String paramName = clsName;
			String defaultValue = null;
			for (Annotation paramAnnot : annotatons[i]) {
				if (paramAnnot instanceof ParamName) {
					paramName = ((ParamName) paramAnnot).value();
				} else if (paramAnnot instanceof Default) {
					defaultValue = ((Default) paramAnnot).value();
				}
			}
			if (ClassUtilities.CLS_Enum.isAssignableFrom(pts[i])) {
				// Only Scale enum parameters receive ScaledInvocation constraints; setupProjection
				// and tileUV take FLOATING_AND_RELATIVE, and other methods end up with ALL on that
				// index.
				if (pts[i] == Scale.class) {
					if (method.getName().equals("t") || method.getName().equals("s") || method.getName().equals("scatter")) {
						sig.setParamConstraints(i - off(pts, i), ScaledInvocation.RELATIVE);
					}
					if (method.getName().equals("setupProjection") || method.getName().equals("tileUV")) {
						sig.setParamConstraints(i - off(pts, i), ScaledInvocation.FLOATING_AND_RELATIVE);
					} else {
						sig.setParamConstraints(i - off(pts, i), ScaledInvocation.ALL);
					}
				}
			}
			// The identity comparison tests whether a ParamName annotation replaced the default.
			// If not, an enum parameter is named from its short class name with a lowercased first
			// letter (Scale becomes "scale"), and a String parameter is named from its Java index
			// (index 2 gives "strParam2").
			if (paramName == clsName) {
				if (ClassUtilities.CLS_Enum.isAssignableFrom(pts[i])) {
					final String name2 = TextUtilities.getShortName(pts[i]);
					paramName = Character.toLowerCase(name2.charAt(0)) + name2.substring(1);
				} else if (ClassUtilities.CLS_String.isAssignableFrom(pts[i])) {
					paramName = "strParam" + i;
				}
			}
			int idx = i - off(pts, i);
			// A name is recorded only when it differs from the class name; a later parameter at
			// the same CGA index overwrites the class and, if it has its own name, the name set
			// for a preceding Scale.
			if (paramName != clsName) {
				sig.setParamName(idx, paramName);
			}
			setParamClass(sig, idx, JType.get(pts[i]));
			// A Default annotation is stored only when the signature already carries a constraints
			// object; otherwise it is dropped.
			if (defaultValue != null) {
				Constraints constraints = sig.getParamConstraints();
				if (constraints != null) {
					constraints.setDefaultValueString(idx, defaultValue);
				}
			}
		}
		return sig;
	}

	/**
	 * Counts Scale parameters strictly before index i; for i equal to 0 the loop body never runs
	 * and the result is 0.
	 */
	private static int off(Class<?>[] pts, int i) {
		int ret = 0;
		while (--i >= 0) {
			if (pts[i] == Scale.class)
				ret++;
		}
		return ret;
	}

	/**
	 * Builds the class, attaches metadata annotations, creates missing typed instances, generates
	 * the fixed methods, then generates a method per function and rule instance, and finally
	 * writes the class to the stream. Methods must be added before store, since the class is
	 * serialized there.
	 */
	public ClassInfo generateClass(final CGAFunctionEnvironment env, final CompilerOptions compilerOptions, DataOutputStream binaryCodeStream) throws IOException, CGAException {
		// access flags 25: public, static, final
		final ClassInfo ci = new ClassInfo(compilerOptions.getClassName(), compilerOptions.getSourcePath(), 25, compilerOptions.getSuperClass(), new JType[0]);
		ByteCodeContext context = new ByteCodeContext(env, this, compilerOptions, ci);
		// Falls back to "0.0" when the environment does not implement ICGAEnvironment.
		String version = "0.0";
		if (env instanceof ICGAEnvironment) {
			version = ((ICGAEnvironment) env).getVersion();
		}
		// Flat list of pairs: child style name, then parent name with an optional ";description".
		// Style B with parent A and description d yields "B", "A;d"; styles without a parent add
		// nothing.
		List<String> styleHierarchy = new ArrayList<String>();
		for (Style s : env.getStyles(true)) {
			Style parentStyle = s.getParentStyle();
			if (parentStyle != null) {
				styleHierarchy.add(s.getName());
				String desc = com.esri.lang.cga.ast.Annotation.getDescription(s);
				styleHierarchy.add(parentStyle.getName() + (desc == null ? "" : ';' + desc));
			}
		}
		// Flat list of pairs: a prefix ("." for the compilation unit itself, then each import's
		// full prefix) followed by its declared style names, each ending with ';' and ":cgalib"
		// left out. Styles Default and X give "Default;X;".
		List<String> declaredStyles = new ArrayList<String>();
		declaredStyles.add(".");
		StringBuilder sb = new StringBuilder();
		for (Style ds : env.getCompilationUnit().getDeclaredStyles()) {
			if (":cgalib".equals(ds.getName()))
				continue;
			sb.append(ds.getName()).append(';');
		}
		declaredStyles.add(sb.toString());
		// Each import adds six strings as key/value pairs: "fullPrefix", "path" and "styles", each
		// followed by its value.
		List<String> imports = new ArrayList<String>();
		for (Import i : env.getImports()) {
			imports.add("fullPrefix");
			imports.add(i.getFullPrefix());
			imports.add("path");
			imports.add(env.getCGAFileResolver().getImportAnnotationPath(env.getCompilationUnit().getFile(), i.getDefiningFile()));
			imports.add("styles");
			// The shared builder is cleared before each list so that one import's names do not run
			// into the next.
			sb.setLength(0);
			for (Style s : i.getImportedStyles()) {
				sb.append(s.getName()).append(';');
			}
			imports.add(sb.toString());
			declaredStyles.add(i.getFullPrefix());
			sb.setLength(0);
			for (Style ds : i.getDeclaredStyles()) {
				if (":cgalib".equals(ds.getName()))
					continue;
				sb.append(ds.getName()).append(';');
			}
			declaredStyles.add(sb.toString());
		}
		// All annotations are collected here and then nested as the "value" array of one
		// CLS_ANNOTS annotation, the only runtime-visible annotation attached to the class.
		List<AnnotationInfo> annotations = new ArrayList<AnnotationInfo>();
		annotations.add(ByteCodeGenerator.genStringAnnotation(ci, "@_VERSION", "cgac", Activator.getDefault().getBundle().getVersion().toString(), "cga", version));
		annotations.add(ByteCodeGenerator.genStringAnnotation(ci, "_$STYLE_HIERARCHY", styleHierarchy.toArray(new String[styleHierarchy.size()])));
		annotations.add(ByteCodeGenerator.genStringAnnotation(ci, "_$DECLARED_STYLES", declaredStyles.toArray(new String[declaredStyles.size()])));
		annotations.add(ByteCodeGenerator.genStringAnnotation(ci, "_$IMPORTS", imports.toArray(new String[imports.size()])));
		// The combined occlusion tag is added when either kind is present, alongside the specific
		// tag for each kind.
		if (env.hasOcclusionQueriesAttrs() || env.hasOcclusionQueriesRules()) {
			annotations.add(ByteCodeGenerator.genTagAnnotation(ci, "@_HAS_OCCLUSION_QUERY"));
		}
		if (env.hasOcclusionQueriesAttrs()) {
			annotations.add(ByteCodeGenerator.genTagAnnotation(ci, "@_HAS_OCCLUSION_QUERY_ATTRS"));
		}
		if (env.hasOcclusionQueriesRules()) {
			annotations.add(ByteCodeGenerator.genTagAnnotation(ci, "@_HAS_OCCLUSION_QUERY_RULES"));
		}
		if (env.hasPrint()) {
			annotations.add(ByteCodeGenerator.genTagAnnotation(ci, "@_HAS_PRINT"));
		}
		if (env.hasReport()) {
			annotations.add(ByteCodeGenerator.genTagAnnotation(ci, "@_HAS_REPORT"));
		}
		for (com.esri.lang.cga.ast.Annotation a : env.getDirectAnnotations()) {
			ByteCodeGenerator.addAnnotation(context, annotations, a, null);
		}
		AttributeRuntimeVisibleAnnotations runtimeVisibleAnnotations = new AttributeRuntimeVisibleAnnotations(ci);
		AnnotationInfo allAnnotationInfo = new AnnotationInfo(ci, ByteCodeGenerator.CLS_ANNOTS);
		allAnnotationInfo.set("value", annotations.toArray(new AnnotationInfo[annotations.size()]));
		runtimeVisibleAnnotations.add(allAnnotationInfo);
		ci.addAttribute(runtimeVisibleAnnotations);
		// The ":cgalib" style always gets its missing typed instances; every other style only when
		// NO_DEAD_CODE is not set.
		Style cgalibStyle = env.getStyle(":cgalib");
		if (cgalibStyle != null) {
			genTypedInstances(env, cgalibStyle);
		}
		if (!compilerOptions.has(CompilerOptions.Option.NO_DEAD_CODE)) {
			for (Style style : env.getStyles(true)) {
				genTypedInstances(env, style);
			}
		}
		ByteCodeGenerator.genCtor(ci);
		ByteCodeGenerator.genGetStyleIndex(context, env);
		ByteCodeGenerator.genInit(context, env);
		// Matches the constructor: getObjectAttr implementations for bool, float and string are
		// generated only for builtins classes with an env field.
		if (isCGAFunctionBuiltins(builtins)) {
			ByteCodeGenerator.genGetObjectAttr(context, JType.BOOLEAN, env, "Bool");
			ByteCodeGenerator.genGetObjectAttr(context, JType.DOUBLE, env, "Float");
			ByteCodeGenerator.genGetObjectAttr(context, JType.STRING, env, "Str");
		}
		for (final Style style : env.getStyles(false)) {
			for (Definition d : style.getDeclaredDefinitions(Style.M_TYPE, Style.FUNC)) {
				for (DefinitionInstance instance : d.getInstances()) {
					// Function bodies are generated without cached attribute lookups; the flag is
					// set back to true before this style's rules are generated.
					context.genCachedAttrLookups = false;
					ByteCodeGenerator.genMethod(context, instance);
					String sigName = instance.getSignature().getName();
					if (compilerOptions.hasAccessor(sigName)) {
						// An accessor is emitted only for function instances whose signature name
						// has an accessor registered in the compiler options.
						ByteCodeGenerator.genAccessor(context, instance, compilerOptions.getAccessor(sigName));
					}
				}
			}
			context.genCachedAttrLookups = true;
			for (Definition d : style.getDeclaredDefinitions(Style.M_TYPE, Style.RULE)) {
				for (DefinitionInstance instance : d.getInstances()) {
					// Rule instances without a body produce no method.
					if (instance.getBody() != null) {
						ByteCodeGenerator.genMethod(context, instance);
					}
				}
			}
		}
		ci.store(binaryCodeStream);
		// The debug buffer is cleared and then filled with the class dump, if DBG_CGB is set, and
		// the source token text; it is printed only when it is the standard-output buffer.
		if (null != Activator.DBG) {
			Activator.DBG.setLength(0);
			if (Activator.DBG_CGB) {
				Activator.DBG.append("\n---- CGB ----\n");
				Activator.DBG.append(ci.toString());
			}
			Activator.DBG.append("\n---- CGA ----\n");
			for (int i = 0, imax = env.getNumTokens(); i < imax; i++) {
				Activator.DBG.append(env.getToken(i).getText());
			}
			if (Activator.DBG == Activator.STDOUT_DBG) {
				System.out.println(Activator.STDOUT_DBG);
			}
		}
		return ci;
	}

	/**
	 * Definitions that already have instances are left alone. Creation failures are ignored, so a
	 * definition that cannot be typed keeps no instances and produces no method in generateClass.
	 */
	private static void genTypedInstances(final CGAFunctionEnvironment env, Style style) {
		for (Definition d : style.getDeclaredDefinitions(Style.M_TYPE, Style.FUNC)) {
			if (d.getInstances().isEmpty()) {
				try {
					CGAFunctionCompiler.createTypedInstance(env, d, true);
				} catch (Throwable t) {
				}
			}
		}
		for (Definition d : style.getDeclaredDefinitions(Style.M_TYPE, Style.RULE)) {
			if (d.getInstances().isEmpty()) {
				try {
					CGAFunctionCompiler.createTypedInstance(env, d, true);
				} catch (Throwable t) {
				}
			}
		}
	}

	public static String cleanForClassName(XFile file) {
		// Takes the file name without its extension, passes it through cleanForId and turns any
		// remaining dots into underscores.
		return TextUtilities.cleanForId(TextUtilities.getFileNameWithoutExtension(file.getName())).replace('.', '_');
	}

	public MethodInfo openAnonRule(ByteCodeContext context, RuleInstance r) throws CGAException.IllegalType {
		// Anonymous rule methods are named style name, "$_$r_", definition name, "$" and a running
		// FUNCTION counter, and return the rule signature's type.
		return openAnonMethod(context, r.getSignature().getReturnType(), r, r.getStyle().getName() + "$_$r_");
	}

	public MethodInfo openAnonFunction(ByteCodeContext context, ITypedNode.Type type, RuleInstance r) throws CGAException.IllegalType {
		// Like openAnonRule, but it uses the "$_$f_" prefix and a caller-supplied return type
		// instead of the signature's.
		return openAnonMethod(context, type, r, r.getStyle().getName() + "$_$f_");
	}

	private MethodInfo openAnonMethod(ByteCodeContext context, ITypedNode.Type type, RuleInstance r, String methodPrefix) throws CGAException.IllegalType {
		Signature sig = r.getSignature();
		// access flags 9: public, static
		MethodInfo ret = context.ci.addMethod(9, ByteCodeGenerator.toJavaType(r, type),
				ByteCodeGenerator.toJavaName(methodPrefix + r.getDefinition().getName() + "$" + context.inc(Counter.FUNCTION)), ByteCodeGenerator.toJavaTypes(context, r, sig));
		// Code must be opened before locals are declared; locals follow the signature's parameter
		// order so they line up with the method's argument slots.
		ret.openCode();
		for (int i = 0; i < sig.getParamCount(); i++) {
			ret.local(ByteCodeGenerator.toJavaType(r, sig.getParamType(i)), sig.getParamName(i));
		}
		return ret;
	}

	/**
	 * Signatures with no recorded map, such as those not built from a reflected method, derive the
	 * Java type from the CGA parameter type. When the map exists but lacks index i, the parameter
	 * name is used as a class name.
	 */
	public JType getParamClass(Signature signature, int i) throws CGAException.IllegalType {
		SortedIntMap<JType> map = this.paramClassName.get(signature);
		if (map == null) {
			return ByteCodeGenerator.toJavaType(null, signature.getParamType(i));
		}
		JType clsName = map.get(i);
		if (clsName == null) {
			clsName = JType.forClassName(signature.getParamName(i));
		}
		return clsName;
	}

	/**
	 * The map is created on first use; a put at an index already present replaces the earlier
	 * type, as when a Scale parameter and the parameter after it share an index.
	 */
	private void setParamClass(Signature signature, int i, JType type) {
		SortedIntMap<JType> map = this.paramClassName.get(signature);
		if (map == null) {
			map = new SortedIntMap<JType>();
			this.paramClassName.put(signature, map);
		}
		map.put(i, type);
	}

	/**
	 * Every call returns a new wrapper, so changes to its copied tables stay per call; the cached
	 * backend for the class is reflected only once.
	 */
	public static ByteCodeBackend getBackend(Class<?> builtins) {
		return new ByteCodeBackend(builtins, true);
	}

}
