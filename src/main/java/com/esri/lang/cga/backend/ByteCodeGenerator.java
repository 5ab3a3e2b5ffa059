/*
 * Compiles a checked CGA syntax tree into JVM bytecode for one ruleset class. Each entry point
 * adds methods to b.ci through the bytecode-assembly API: genCtor, genGetStyleIndex, genInit,
 * genMethod, genAccessor and genGetObjectAttr. genCode walks expression, conditional and
 * shape-operation nodes recursively and hands each to an emitter that pushes operands and then
 * calls a static helper on b.builtins or b.ruleset. Calls that depend on the style become
 * tableswitches over a runtime style selector, keyed through b.imp2idx; within this file only
 * genSetStyle, called from genInit, fills that map. Attribute and constant values are cached
 * behind double handles, where zero means nothing is stored yet.
 */
package com.esri.lang.cga.backend;

import com.esri.gc.CGAAnnotation;
import com.esri.gc.CGAAnnotations;
import com.esri.gc.Scale;
import com.esri.gc.SplitNode;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAException.CannotEvaluate;
import com.esri.lang.cga.CGAException.IllegalType;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ICGAEnvironment;
import com.esri.lang.cga.ast.AbstractSplit;
import com.esri.lang.cga.ast.AbstractSplitNode;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.BoolLiteral;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.Call;
import com.esri.lang.cga.ast.CompSplit;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.FloatLiteral;
import com.esri.lang.cga.ast.FormalParameter;
import com.esri.lang.cga.ast.FunctionConditional;
import com.esri.lang.cga.ast.FunctionInstance;
import com.esri.lang.cga.ast.ICGANode;
import com.esri.lang.cga.ast.ITypedNode;
import com.esri.lang.cga.ast.ITypedNode.Type;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Invocation;
import com.esri.lang.cga.ast.OperationSequence;
import com.esri.lang.cga.ast.ParameterReference;
import com.esri.lang.cga.ast.RuleConditional;
import com.esri.lang.cga.ast.RuleInstance;
import com.esri.lang.cga.ast.ScaledInvocation;
import com.esri.lang.cga.ast.Scatter;
import com.esri.lang.cga.ast.Sel;
import com.esri.lang.cga.ast.SetShapeAttr;
import com.esri.lang.cga.ast.Setback;
import com.esri.lang.cga.ast.ShapeLUO;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.Split;
import com.esri.lang.cga.ast.StrLiteral;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.backend.CompilerOptions.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.corebounce.bytecode.AnnotationInfo;
import org.corebounce.bytecode.AttributeRuntimeVisibleAnnotations;
import org.corebounce.bytecode.CPEFieldRef;
import org.corebounce.bytecode.CPEMethodRef;
import org.corebounce.bytecode.CPEString;
import org.corebounce.bytecode.ClassInfo;
import org.corebounce.bytecode.JType;
import org.corebounce.bytecode.Label;
import org.corebounce.bytecode.LocalVariableInfo;
import org.corebounce.bytecode.MethodInfo;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.EnumUtilities;
import org.corebounce.util.TextUtilities;

/**
 * Holds only static emitters. The mutable generation state (class file, constant pool, counters,
 * style slot map, options) is reached through the ByteCodeContext argument.
 */
public class ByteCodeGenerator
{
	/* Builtins */
	public static final String INIT = "_$init";
	/**
	 * Names of static helpers that the emitted code calls. GET_STYLE_IDX is resolved on the
	 * ruleset, which genGetStyleIndex emits. VALUE_OF is resolved on an enum parameter class.
	 * PRINT is only compared against signature names, and the rest are resolved on b.builtins.
	 */
	private static final String GET_STYLE_IDX = "_$getStyleIndex";
	private static final String GET_HANDLE = "_$getHandle";
	private static final String GET_STYLE_SEL = "_$getStyleSelector";
	private static final String SET_STYLE_SEL = "_$setStyleSelector";
	private static final String PEEK_BOOL = "_$peekBool";
	private static final String PEEK_FLOAT = "_$peekFloat";
	private static final String PEEK_STR = "_$peekStr";
	private static final String CREATE_SHAPE = "_$createShape";
	private static final String SET = "set";
	private static final String PRINT = "print";
	private static final String VALUE_OF = "valueOf";

	/* Reserved Names */
	public static final String SHAPE = "_$shape";
	/**
	 * Java-side names for the CGA names "float", "[" and "]", which cannot be Java identifiers.
	 * toJavaName and toCGAName map between the two forms.
	 */
	private static final String FLOAT = "_$float";
	private static final String PUSH = "_$push";
	private static final String POP = "_$pop";
	private static final String EQ = "_$eq";

	/**
	 * CLS_ANNOTS is the container annotation. Its "value" element holds the list of CLS_ANNOT
	 * entries that genAnnotations builds for one method.
	 */
	static final JType CLS_ANNOT = JType.get(CGAAnnotation.class);
	static final JType CLS_ANNOTS = JType.get(CGAAnnotations.class);

	// Orders by local name, then by prefix depth, then by prefix
	private static final Comparator<DefinitionInstance<?>> DEFI_CMP = new Comparator<DefinitionInstance<?>>()
	{
		// Example: "a.b.X" against "X". Both local names are "X". The prefixes are "a.b." with two
		// dots and "" with none, so the comparator returns 2 and the unprefixed name sorts first.
		public int compare(DefinitionInstance<?> o1, DefinitionInstance<?> o2)
		{
			String s1 = o1.getName();
			String s2 = o2.getName();

			// Without a dot, lastIndexOf gives -1, so n is 0, the prefix is empty and the whole
			// name is the local part.
			int n1 = s1.lastIndexOf('.') + 1;
			int n2 = s2.lastIndexOf('.') + 1;

			String p1 = s1.substring(0, n1);
			String p2 = s2.substring(0, n2);

			String l1 = s1.substring(n1);
			String l2 = s2.substring(n2);

			int ret = l1.compareTo(l2);
			if (0 == ret) {
				// Depth is the number of dots in the prefix, and the prefix keeps its trailing
				// dot. A further tie falls back to plain string order of the prefixes.
				ret = TextUtilities.count(p1, '.') - TextUtilities.count(p2, '.');
				if (0 == ret)
					ret = p1.compareTo(p2);
			}
			return ret;
		}
	};

	/* Empty AnnotationInfo array for getting method annotations code */
	private static final AnnotationInfo[] EMPTY_AnnotationInfoA = new AnnotationInfo[0];

	/**
	 * Adds a public (flag 1) no-argument constructor that only chains to the superclass
	 * no-argument constructor. Slot 0 is declared as "this" before aload_0 reads it.
	 */
	static void genCtor(ClassInfo ci)
	{
		MethodInfo mi = ci.addMethod(1, JType.VOID, "<init>", 
				new JType[] {});

		mi.openCode();
		mi.local(ci.getType(), "this");
		mi.aload_0();
		mi.invokespecial(ci.getMethod(ci.getSuperType(), JType.VOID, "<init>", 
				new JType[] {}));
		mi.return_();
		mi.closeCode();
	}

	/**
	 * Emits a public static final method (flags 25) that maps a style name to its environment
	 * index. It tests the styles of env.getStyles(true) one after another with _$eq and returns
	 * the index of the first match. Example: for the second style's name, the first _$eq pushes
	 * false, so ifeq jumps past that return; the second pushes true and its index is returned.
	 */
	static void genGetStyleIndex(ByteCodeContext b, CGAFunctionEnvironment env) 
			throws IllegalType {

		// public static final
		MethodInfo mi = b.ci.addMethod(25, JType.INT, GET_STYLE_IDX, 
				new JType[] { JType.STRING });

		mi.openCode();
		mi.local(b.ruleset, "styleName");

		// Each style gets its own skip label, so a failed test falls through to the next style's
		// test.
		for (Style s : env.getStyles(true)) {

			// Label 
			Label startLabel = mi.label();

			// Instructions
			mi.ldc(b.ci.getString(s.getName())); // "/s/.A"
			// The method is static, so slot 0 is the String argument. The style name literal and
			// the argument are the two operands of _$eq.
			mi.aload_0();

			// _$eq leaves an int boolean. ifeq consumes it and jumps past this style's return when
			// the names differ.
			mi.invokestatic(b.ci.getMethod(b.builtins, JType.BOOLEAN, EQ, 
					new JType[] { JType.STRING, JType.STRING }));

			// Event handler 
			mi.ifeq(startLabel);
			{

				mi.iconst(env.getIndex(s));
				mi.ireturn();
			}
			mi.SET_LABEL(startLabel);
		}

		// When no style name matches, the result is 0. genSetStyle also uses 0 when a handle is
		// empty.
		mi.iconst_0();
		mi.ireturn();
		mi.closeCode();
	}

	/**
	 * Takes the next style slot from b.impIdx and records it in imp2idx under the prefix with and
	 * without a trailing dot. It then emits code that resolves the style index for styleName at
	 * run time and calls _$setStyleSelector(slot, index). Example for "/ce/style/.": the keys are
	 * "" (extra root case), "." and "..".
	 */
	private static void genSetStyle(ByteCodeContext b, MethodInfo mi, String styleName)
	{
		// Post-increment: each call uses one slot, so the order of the genSetStyle calls in
		// genInit fixes the slot numbers that the switch code later pushes.
		int idx = b.impIdx++;

		// Instructions
		mi.iconst(idx);

		// Populate imp2idx mapping
		if ("/ce/style/.".equals(styleName))
			b.imp2idx.put("", idx);

		b.imp2idx.put(styleName.substring("/ce/style/".length()), idx);
		b.imp2idx.put(styleName.substring("/ce/style/".length()) + '.', idx);

		Label zeroLabel = mi.label();
		Label endLabel = mi.label();

		mi.ldc(b.ci.getString(styleName)); // "/s/.A"
		mi.invokestatic(b.ci.getMethod(b.builtins, JType.DOUBLE, GET_HANDLE, new JType[] { JType.STRING })); // #.A

		// The handle is a double and takes two stack slots, so dup2 copies it. genZeroCheck
		// consumes the copy and the original is left for _$peekStr.
		mi.dup2();
		ByteCodeGenerator.genZeroCheck(mi, zeroLabel);

		// Non-zero handle: the string stored under that key is read and turned into an index by
		// the generated _$getStyleIndex.
		mi.invokestatic(b.ci.getMethod(b.builtins, JType.STRING, PEEK_STR, new JType[] { JType.DOUBLE })); // "/s/.A"
		mi.invokestatic(b.ci.getMethod(b.ruleset, JType.INT, GET_STYLE_IDX, new JType[] { JType.STRING })); // idx

		mi.goto_(endLabel);

		// Zero handle: the original handle is still on the stack and pop2 drops it. Both paths
		// then reach endLabel with the slot and one int index on the stack.
		mi.SET_LABEL(zeroLabel); // #.A
		mi.pop2();

		mi.iconst_0(); // 0
		mi.SET_LABEL(endLabel); // idx

		// Set style selector
		mi.invokestatic(b.ci.getMethod(b.builtins, JType.VOID, SET_STYLE_SEL, 
				new JType[] { JType.INT, JType.INT }));
	}

	/**
	 * Consumes one double handle and jumps when it converts to int zero. d2i truncates toward
	 * zero, so any handle whose magnitude is below 1 also takes the zero branch.
	 */
	static void genZeroCheck(MethodInfo mi, Label zeroLabel)
	{
		mi.d2i();
		mi.ifeq(zeroLabel);
	}

	/**
	 * Emits public static final _$init. It first sets the style selector for the root style and
	 * then for each import in order. Next it writes override defaults. Last, it calls every
	 * parameterless attribute and constant once and discards the result, which runs the caching
	 * code that genMethod emits.
	 */
	static void genInit(ByteCodeContext b, CGAFunctionEnvironment env) throws CGAException
	{
		MethodInfo mi = b.ci.addMethod(25, JType.VOID, INIT, 
				new JType[] {});

		mi.openCode();

		genSetStyle(b, mi, "/ce/style/.");
		for (Import i : env.getImports())
			genSetStyle(b, mi, "/ce/style/" + i.getFullPrefix());

		// Populate attribute defaults
		List<DefinitionInstance<?>> lDefs = new ArrayList<>();
		for (Style s : env.getStyles(false))
			for (Definition d : s.getOverrides())
				for (DefinitionInstance<?> defi : d.getInstances())
					lDefs.add(defi);
		Collections.sort(lDefs, DEFI_CMP);

		// genOverride evaluates an override body only when no value is stored yet under its key,
		// so for equal keys the value written first is kept.
		for (DefinitionInstance<?> defi : lDefs)
			genOverride(b, mi, defi);

		// Materialize attributes and constants without parameters
		for (Style s : env.getStyles(false))
			for (Definition d : s.getDeclaredDefinitions(Style.M_TYPE, Style.FUNC))
				for (DefinitionInstance<?> defi : d.getInstances())
				{
					// Instances with parameters are skipped because _$init has no arguments to
					// pass to them. Rules and plain functions are skipped because they are not
					// cached.
					if (!(defi.isAttribute() || defi.isConst()) ||
							defi.getSignature().getParamCount() != 0) 
						continue;

					Signature sig = defi.getSignature();
					// n is null here, so genInvocataion relies only on the definition instance.
					// With CACHE_ATTRS on and the genCachedAttrLookups flag set, this becomes a
					// peek instead of a call.
					genInvocataion(b, mi, null, defi);

					// Results are discarded so the stack is empty at return. Bool and string take
					// one slot (pop), a double takes two (pop2), and any other type is rejected.
					switch (sig.getReturnType()) 
					{
					case BOOL:
					case STR:
						mi.pop();
						break;
					case FLOAT:
						mi.pop2();
						break;
					default:
						throw new CGAException.IllegalType(env, sig.getReturnType(), defi.getTreeNode());
					}
				}

		mi.return_();
		mi.closeCode();
	}

	/**
	 * Emits two static overloads, getObjectAttr(String) and getObjectAttr(String, boolean). Both
	 * forward to get<returnTypeStr>ObjectAttr on the static "env" field of the builtins class. The
	 * one-argument form passes true as the boolean. The return instruction is chosen by comparing
	 * returnType with BOOLEAN, DOUBLE and STRING.
	 */
	static void genGetObjectAttr(ByteCodeContext b, JType returnType, CGAFunctionEnvironment env, 
			String returnTypeStr) 
	{
		JType evalType = JType.forClassName("com.procedural.lang.cga.FunctionEvaluation");
		{
			MethodInfo mi = b.ci.addMethod(25, returnType, "getObjectAttr", 
					new JType[] { JType.STRING });

			mi.openCode();
			LocalVariableInfo attr = mi.local(JType.STRING, "attr");

			// Receiver first: the static env instance is pushed, then the attribute name, then the
			// constant 1 (true) for the boolean parameter.
			mi.getstatic(b.ci.getField(JType.forClassName("com.procedural.lang.cga.CGAFunctionBuiltins"), evalType, "env"));
			mi.aload(attr);
			mi.iconst_1();

			mi.invokevirtual(b.ci.getMethod(evalType, returnType, "get" + returnTypeStr + "ObjectAttr", 
					new JType[] { JType.STRING, JType.BOOLEAN }));

			if (returnType == JType.BOOLEAN)
				mi.ireturn();
			else if (returnType == JType.DOUBLE)
				mi.dreturn();
			else if (returnType == JType.STRING)
				mi.areturn();

			mi.closeCode();
		}

		{
			MethodInfo mi = b.ci.addMethod(25, returnType, "getObjectAttr", 
					new JType[] { JType.STRING, JType.BOOLEAN });

			mi.openCode();
			LocalVariableInfo attr = mi.local(JType.STRING, "attr");
			LocalVariableInfo sampling = mi.local(JType.BOOLEAN, "sampling");

			// Same forwarding as above, except the caller's sampling flag is loaded from its local
			// instead of the constant true.
			mi.getstatic(b.ci.getField(JType.forClassName("com.procedural.lang.cga.CGAFunctionBuiltins"), evalType, "env"));
			mi.aload(attr);
			mi.iload(sampling);

			mi.invokevirtual(b.ci.getMethod(evalType, returnType, "get" + returnTypeStr + "ObjectAttr", 
					new JType[] { JType.STRING, JType.BOOLEAN }));

			if (returnType == JType.BOOLEAN)
				mi.ireturn();
			else if (returnType == JType.DOUBLE)
				mi.dreturn();
			else if (returnType == JType.STRING)
				mi.areturn();
			mi.closeCode();
		}
	}

	/**
	 * Emits code inline into mi (genInit passes its _$init method). The code stores the default
	 * value of one override under its key "<style>$<name>", but only when no value is stored there
	 * yet.
	 */
	static void genOverride(ByteCodeContext b, MethodInfo mi, DefinitionInstance<?> defi) 
			throws CGAException
	{
		Signature sig = defi.getSignature();
		CGAFunctionEnvironment env = defi.getCGAEnvironment();

		// Arguments
		LocalVariableInfo[] liA = new LocalVariableInfo[sig.getParamCount()];
		for (int i = 0; i < sig.getParamCount(); i++)
			liA[i] = mi.local(toJavaType(defi, sig.getParamType(i)), sig.getParamName(i));

		// Constants
		CPEString styleName = b.ci.getString(defi.getStyle().getName() + '$' + sig.getName());

		// The label is null, so no zero check is emitted and the combined handle stays on the
		// stack for the d2i/ifne below.
		genAttrLookup(b, mi, defi, styleName, liA, null);

		// Event handler 
		Label startLabel = mi.label();

		// A non-zero handle means a value already exists, so the body is skipped and the existing
		// value is kept.
		mi.d2i();
		mi.ifne(startLabel); 
		{
			// The key is pushed before the body so the stack becomes (key, value), the argument
			// order of the set overload chosen below.
			mi.ldc(styleName); // "/s/.A$R"

			ByteCodeGenerator.genCode(b, mi, null, defi.getBody());
			// The set overload matches the value's Java type: boolean, double or String. A shape
			// or handle return type cannot be stored and raises IllegalType.
			switch (sig.getReturnType()) 
			{
			case BOOL:
				mi.invokestatic(b.ci.getMethod(b.builtins, JType.VOID, SET, 
						new JType[] { JType.STRING, JType.BOOLEAN }));
				break;

			case FLOAT:
				mi.invokestatic(b.ci.getMethod(b.builtins, JType.VOID, SET, 
						new JType[] { JType.STRING, JType.DOUBLE }));
				break;

			case STR:
				mi.invokestatic(b.ci.getMethod(b.builtins, JType.VOID, SET, 
						new JType[] { JType.STRING, JType.STRING }));
				break;

			default:
				throw new CGAException.IllegalType(env, sig.getReturnType(), defi.getTreeNode());
			}
		}
		mi.SET_LABEL(startLabel);
	}

	/**
	 * Emits the static method for one definition instance. Non-builtins are named "<style>$<name>"
	 * and passed through toJavaName. The access flags are static (8) and final (0x10), plus public
	 * (1) unless the definition is synthetic. Attributes and constants get a cache check before
	 * the body and, when parameterless, a cache store after it.
	 */
	static void genMethod(ByteCodeContext b, DefinitionInstance<?> defi) throws CGAException
	{
		Signature sig = defi.getSignature();
		CGAFunctionEnvironment env = defi.getCGAEnvironment();

		String methodName = (defi.isBuiltin() ? "" : defi.getStyle().getName() + '$') +
				sig.getName();

		// (public unless synthetic) static final
		MethodInfo mi = b.ci.addMethod((defi.getDefinition().isSynthetic() ? 0 : 1) | 8 | 0x10, 
				toJavaType(defi, sig.getReturnType()), toJavaName(methodName), 
				toJavaTypes(b, defi, sig)); 

		// An empty extra list is passed, so the only annotations come from the definition and the
		// rule/attribute tags.
		genAnnotations(b, mi, defi, EMPTY_AnnotationInfoA);

		mi.openCode();

		// Emit arguments for positional referencing
		LocalVariableInfo[] liA = new LocalVariableInfo[sig.getParamCount()];
		// Parameters are declared as locals in signature order before any code is generated, so
		// paramRef and genAttrLookup can find them by position.
		for (int i = 0; i < sig.getParamCount(); i++)
			liA[i] = mi.local(toJavaType(defi, sig.getParamType(i)), sig.getParamName(i));

		CPEString styleName = b.ci.getString(defi.getStyle().getName() + '$' + sig.getName());

		// Prologue for attributes and constants: a handle is built from the key and every
		// argument. If that handle is non-zero, the stored value is read with the matching peek
		// helper and returned at once. NO_ATTR_LOOKUP turns this off.
		if ((defi.isAttribute() || defi.isConst()) && !b.opts.has(Option.NO_ATTR_LOOKUP))
		{
			// Event handler 
			Label startLabel = mi.label();
			{
				genAttrLookup(b, mi, defi, styleName, liA, startLabel);

				switch (sig.getReturnType()) 
				{
				case BOOL:
					mi.invokestatic(b.ci.getMethod(b.builtins, JType.BOOLEAN, PEEK_BOOL, 
							new JType[] { JType.DOUBLE })); // true
					mi.ireturn();
					break;
				case FLOAT:
					mi.invokestatic(b.ci.getMethod(b.builtins, JType.DOUBLE, PEEK_FLOAT, 
							new JType[] { JType.DOUBLE })); // 1.0
					mi.dreturn();
					break;

				case STR:
					mi.invokestatic(b.ci.getMethod(b.builtins, JType.STRING, PEEK_STR, 
							new JType[] { JType.DOUBLE })); // "Hi World"						
					mi.areturn();
					break;

				default: throw new CGAException.IllegalType(env, sig.getReturnType(), defi.getTreeNode());
				}
			}
			// The zero path arrives with the copy used by genZeroCheck already consumed but the
			// original handle still on the stack, so pop2 removes it before the body runs.
			mi.SET_LABEL(startLabel);
			mi.pop2();
		}

		// Only rule instances supply a context. Function bodies are generated with null, so
		// anonymous methods that need context.getSignature() are reachable only from rules.
		RuleInstance context = defi instanceof RuleInstance ? (RuleInstance)defi : null;
		ByteCodeGenerator.genCode(b, mi, context, defi.getBody());

		// Cache attribute or constant
		if ((defi.isAttribute() || defi.isConst()) && 
				sig.getParamCount() == 0 && !b.opts.has(Option.NO_ATTR_LOOKUP))
		{
			// The temporary local lets the result be stored, placed behind the key for set, and
			// then reloaded as the return value.
			LocalVariableInfo result = mi.local(toJavaType(defi, sig.getReturnType()), "_$result");

			switch (sig.getReturnType())
			{
			case BOOL:
				mi.istore(result);
				mi.ldc(styleName); // "/s/.A$A"
				mi.iload(result);
				mi.invokestatic(b.ci.getMethod(b.builtins, JType.VOID, SET, 
						new JType[] { JType.STRING, JType.BOOLEAN }));
				mi.iload(result);
				break;

			case FLOAT:
				mi.dstore(result);
				mi.ldc(styleName); // "/s/.A$A"
				mi.dload(result);
				mi.invokestatic(b.ci.getMethod(b.builtins, JType.VOID, SET, 
						new JType[] { JType.STRING, JType.DOUBLE }));
				mi.dload(result);
				break;

			case STR:
				mi.astore(result);
				mi.ldc(styleName); // "/s/.A$A"
				mi.aload(result);
				mi.invokestatic(b.ci.getMethod(b.builtins, JType.VOID, SET, 
						new JType[] { JType.STRING, JType.STRING }));
				mi.aload(result);
				break;

			default:
				throw new CGAException.IllegalType(env, sig.getReturnType(), defi.getTreeNode());
			}
		}

		// The return instruction follows toJavaType. SHAPE maps to void, so rule methods return
		// nothing.
		switch (sig.getReturnType())
		{
		case BOOL: mi.ireturn(); break;
		case FLOAT: mi.dreturn(); break;
		case STR: mi.areturn(); break;
		case SHAPE: mi.return_(); break;
		default: throw new CGAException.IllegalType(env, sig.getReturnType(), defi.getTreeNode());
		}
		mi.closeCode();
	}

	/**
	 * Emits a public final instance method (flags 17) named methodName. It reloads each argument
	 * and forwards to the static method for this definition, returning the same type. The target
	 * name is built from getDefinition().getName(), not from the signature name.
	 */
	static void genAccessor(ByteCodeContext b, DefinitionInstance<?> defi, String methodName) 
			throws CGAException
	{
		Signature sig = defi.getSignature();
		CGAFunctionEnvironment env = defi.getCGAEnvironment();

		// public final
		MethodInfo mi = b.ci.addMethod(17, 
				toJavaType(defi, sig.getReturnType()), methodName, 
				toJavaTypes(b, defi, sig)); 

		mi.openCode();
		// Declaring "this" first puts the parameters from slot 1 onward, matching the instance
		// calling convention.
		mi.local(b.ruleset, "this");

		for (int i = 0; i < sig.getParamCount(); i++) {
			LocalVariableInfo lvi = mi.local(toJavaType(defi, sig.getParamType(i)), sig.getParamName(i));
			switch (sig.getParamType(i))
			{
			case BOOL: mi.iload(lvi); break;
			case FLOAT: mi.dload(lvi); break;
			// Anything other than bool and float is loaded as a reference, which covers STR.
			default: mi.aload(lvi); break;
			}
		}
		mi.invokestatic(b.ci.getMethod(b.ruleset, toJavaType(defi, sig.getReturnType()), 
				toJavaName(defi.getStyle().getName() + '$' + defi.getDefinition().getName()), 
				toJavaTypes(b, defi, sig))); 

		switch (sig.getReturnType())
		{
		case BOOL: mi.ireturn(); break;
		case FLOAT: mi.dreturn(); break;
		case STR: mi.areturn(); break;
		case SHAPE: mi.return_(); break;
		default: throw new CGAException.IllegalType(env, sig.getReturnType(), defi.getTreeNode());
		}
		mi.closeCode();
	}

	/**
	 * Builds a marker annotation: a name with empty parallel arrays, so it carries no parameters.
	 */
	static AnnotationInfo genTagAnnotation(ClassInfo ci, String name)
	{
		AnnotationInfo annotation = new AnnotationInfo(ci, CLS_ANNOT);

		annotation.set("name", name);
		annotation.set("types", ClassUtilities.EMPTY_charA);
		annotation.set("names", ClassUtilities.EMPTY_StringA);
		annotation.set("bvals", ClassUtilities.EMPTY_booleanA);
		annotation.set("dvals", ClassUtilities.EMPTY_doubleA);
		annotation.set("svals", ClassUtilities.EMPTY_StringA);

		return annotation;
	}

	/**
	 * pairs alternates key and value. Example: ("k1","v1","k2","v2") gives keys [k1,k2] and values
	 * [v1,v2]. With an odd count, the last step reads pairs[i + 1] past the end and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static AnnotationInfo genStringAnnotation(ClassInfo ci, String name, String... pairs)
	{
		String[] keys = new String[pairs.length / 2], vals = new String[pairs.length / 2];
		for (int i = 0; i < pairs.length; i += 2) {
			keys[i / 2] = pairs[i + 0];
			vals[i / 2] = pairs[i + 1];
		}

		AnnotationInfo annotation = new AnnotationInfo(ci, CLS_ANNOT);

		// Every entry is typed STR, so only svals is meaningful. The boolean and double arrays are
		// zero-filled to keep all five arrays the same length.
		char[] types = new char[vals.length];
		Arrays.fill(types, Type.STR.getChar());

		annotation.set("name", name);
		annotation.set("types", types);
		annotation.set("names", keys);
		annotation.set("bvals", new boolean[vals.length]);
		annotation.set("dvals", new double[vals.length]);
		annotation.set("svals", vals);

		return annotation;
	}

	private static void genAnnotations(ByteCodeContext b, MethodInfo mi, DefinitionInstance<?> defi, 
			AnnotationInfo...annotations) throws CGAException
	{
		if (defi.getDefinition().getAnnotations().isEmpty() && 
				!defi.isAttribute() && !defi.isRule())
			return;

		AttributeRuntimeVisibleAnnotations attr = new AttributeRuntimeVisibleAnnotations(b.ci);
		AnnotationInfo annotation = new AnnotationInfo(b.ci, CLS_ANNOTS);
		List<AnnotationInfo> aL = new ArrayList<>();

		if (defi.isAttribute() || 
				defi.isRule()) 
		{
			if (defi.getDefinition().isLocal())
				aL.add(genTagAnnotation(b.ci, "_$LOCAL"));

			if (defi.isRule()) 
			{
				aL.add(genTagAnnotation(b.ci, "_$RULE"));

				// A rule that is never invoked is a root rule
				boolean hasRoot = true;
				// Scans every invocation in the environment and compares its first referent to
				// defi by identity. Finding one reference is enough to drop the root tag.
				for (Invocation i : ((ICGAEnvironment)defi.getCGAEnvironment()).getInvocations())
					if (i.getFirstReferent() == defi) 
					{
						hasRoot = false;
						break;
					}
				if (hasRoot)
					aL.add(genTagAnnotation(b.ci, "@_ROOT_RULE"));
			}
			else
				aL.add(genTagAnnotation(b.ci, "_$ATTR"));
		}

		// Generate uses Annotations
		for (Annotation a : defi.getDefinition().getAnnotations().values()) 
		{
			// @StartRule is copied only for local definitions.
			if ("@StartRule".equals(a.getName()) && 
					!defi.getDefinition().isLocal()) 
				continue;
			addAnnotation(b, aL, a, defi);
		}

		// Add specified annotations
		for (AnnotationInfo ai : annotations)
			aL.add(ai);

		annotation.set("value", aL.toArray(new AnnotationInfo[aL.size()]));
		attr.add(annotation);
		mi.setAttribute(attr);
	}

	/**
	 * Turns one source annotation into a CGAAnnotation by evaluating each parameter at compile
	 * time into parallel arrays indexed by position. types[i] tells which of bvals, dvals or svals
	 * holds entry i, and non-string entries get "" in svals.
	 */
	static void addAnnotation(ByteCodeContext b, List<AnnotationInfo> aL, Annotation a, 
			DefinitionInstance<?> defi) throws CannotEvaluate, CGAException
	{
		char[] types = new char[a.getParamCount()];
		String[] names = new String[a.getParamCount()];
		boolean[] bvals = new boolean[a.getParamCount()];
		double[] dvals = new double[a.getParamCount()];
		String[] svals = new String[a.getParamCount()];

		// The copied names can be fewer than the parameters. Any trailing null names, and any null
		// names among them, become "#NULL#" in the loop below.
		System.arraycopy(a.getParamNames(), 0, names, 0, a.getParamNames().length);

		for (int i = 0; i < names.length; i++)
			if(names[i] == null) 
				names[i] = "#NULL#";

		for (int i = 0; i < a.getParamCount(); i++)
		{
			Signature sig = a.getParam(i).getSignature();

			types[i] = sig.getReturnType().getChar();
			switch (sig.getReturnType())
			{
			case BOOL: bvals[i] = a.getParam(i).evalBool(); svals[i] = ""; break;
			case FLOAT: dvals[i] = a.getParam(i).evalFloat(); svals[i] = ""; break;
			case STR: svals[i] = a.getParam(i).evalStr(); break;

			// Only BOOL, FLOAT and STR parameters can be stored. Other types raise IllegalType
			// when a definition is known and IllegalArgumentException otherwise.
			default:
				if (defi != null)
					throw new CGAException.IllegalType(defi.getCGAEnvironment(), 
							sig.getReturnType(), defi.getTreeNode());
				else
					throw new IllegalArgumentException(sig.toString());
			}
		}
		AnnotationInfo annotation = new AnnotationInfo(b.ci, CLS_ANNOT);

		annotation.set("name", a.getName());
		annotation.set("types", types);
		annotation.set("names", names);
		annotation.set("bvals", bvals);
		annotation.set("dvals", dvals);
		annotation.set("svals", svals);

		aL.add(annotation);
	}

	/**
	 * Dispatches on the node class. The first matching instanceof test wins, so a listed type that
	 * extends another listed type must be tested before it. A node of any unlisted class raises
	 * UnexpectedToken.
	 */
	private static void genCode(ByteCodeContext b, MethodInfo mi, RuleInstance context, ICGANode n) 
			throws CGAException 
	{
		if (n instanceof Call) call(b, mi, (Call)n);
		else if (n instanceof StrLiteral) strLiteral(b, mi, (StrLiteral)n);
		else if (n instanceof FloatLiteral) floatLiteral(b, mi, (FloatLiteral)n);
		else if (n instanceof BoolLiteral) boolLiteral(b, mi, (BoolLiteral)n);

		else if (n instanceof FunctionConditional) fConditional(b, mi, (FunctionConditional)n);
		else if (n instanceof RuleConditional) rConditional(b, mi, context, (RuleConditional)n);
		else if (n instanceof ParameterReference) paramRef(b, mi, (ParameterReference)n);

		else if (n instanceof OperationSequence) opSeq(b, mi, context, (OperationSequence)n);
		else if (n instanceof SetShapeAttr) setShapeAttr(b, mi, context, (SetShapeAttr)n);

		else if (n instanceof Invocation) invocation(b, mi, context, (Invocation)n);
		else if (n instanceof CompSplit) compSplit(b, mi, context, (CompSplit)n);
		else if (n instanceof Split) split(b, mi, context, (Split)n);

		else if (n instanceof Scatter) scatter(b, mi, context, (Scatter)n);
		else if (n instanceof Setback) setback(b, mi, context, (Setback)n);
		else if (n instanceof ShapeLUO) shapeLUO(b, mi, context, (ShapeLUO)n);

		else 
			throw new CGAException.UnexpectedToken(n.getCGAEnvironment(), n.getTreeNode(), n.getClass().getName());
	}

	/**
	 * Pushes the operator arguments and then the cached split-node tree (treeSplit true, so the
	 * root is a full node). It then calls the builtin named after the operator with the descriptor
	 * from toJavaTypes.
	 */
	private static void split(ByteCodeContext b, MethodInfo mi, RuleInstance context, Split s) 
			throws IllegalType, CannotEvaluate, CGAException 
	{		
		Signature sg = s.getOp().getSignature();

		// Arguments
		genArguments(b, mi, sg, context, s.getParams());

		// Split node handle 
		genSplitNode(b, mi, context, s.getSplitNode(), true);

		ByteCodeGenerator.addLineInfo(mi, s);
		mi.invokestatic(b.ci.getMethod(b.builtins, toJavaType(s, sg.getReturnType()), 
				toJavaName(sg.getName()), toJavaTypes(b, s, sg)));
	}

	/**
	 * Same as split except treeSplit is false, so the root is a bare container made by
	 * _$createSplitRoot with only a child count.
	 */
	private static void compSplit(ByteCodeContext b, MethodInfo mi, RuleInstance context, CompSplit s) 
			throws IllegalType, CannotEvaluate, CGAException 
	{		
		Signature sg = s.getOp().getSignature();

		// Arguments
		genArguments(b, mi, sg, context, s.getParams());

		// Split node handle 
		genSplitNode(b, mi, context, s.getSplitNode(), false);

		ByteCodeGenerator.addLineInfo(mi, s);
		mi.invokestatic(b.ci.getMethod(b.builtins, toJavaType(s, sg.getReturnType()), 
				toJavaName(sg.getName()), toJavaTypes(b, s, sg)));
	}

	/**
	 * Follows the same argument, split-node, builtin-call sequence as compSplit.
	 */
	private static void shapeLUO(ByteCodeContext b, MethodInfo mi, RuleInstance context, ShapeLUO n) 
			throws IllegalType, CannotEvaluate, CGAException 
	{		
		Signature sg = n.getOp().getSignature();

		// Arguments
		genArguments(b, mi, sg, context, n.getParams());

		// Split node handle 
		genSplitNode(b, mi, context, n.getSplitNode(), false);

		ByteCodeGenerator.addLineInfo(mi, n);
		mi.invokestatic(b.ci.getMethod(b.builtins, toJavaType(n, sg.getReturnType()), 
				toJavaName(sg.getName()), toJavaTypes(b, n, sg)));
	}

	/**
	 * Follows the same argument, split-node, builtin-call sequence as compSplit.
	 */
	private static void setback(ByteCodeContext b, MethodInfo mi, RuleInstance context, Setback s) 
			throws IllegalType, CannotEvaluate, CGAException 
	{		
		Signature sg = s.getOp().getSignature();

		// Arguments
		genArguments(b, mi, sg, context, s.getParams());

		// Split node handle 
		genSplitNode(b, mi, context, s.getSplitNode(), false);
		ByteCodeGenerator.addLineInfo(mi, s);

		mi.invokestatic(b.ci.getMethod(b.builtins, toJavaType(s, sg.getReturnType()), 
				toJavaName(sg.getName()), toJavaTypes(b, s, sg)));
	}

	/**
	 * Each call site gets its own public static final SplitNode field, named "_$splitNode$" plus
	 * the enclosing method name plus the next SPLIT counter value. The emitted code builds the
	 * tree the first time it runs and then reuses the field value. Both paths leave exactly one
	 * SplitNode on the stack.
	 */
	private static void genSplitNode(ByteCodeContext b, MethodInfo mi, RuleInstance context, 
			AbstractSplitNode splitNode, boolean treeSplit) throws CGAException 
	{
		Label nullLabel = mi.label(); 

		// Split Root constant
		String fieldName = "_$splitNode$" + 
				b.ci.pool[mi.nameIndex].stringValue() +
				b.inc(Counter.SPLIT);

		// public static final
		b.ci.addField(25, 
				JType.get(SplitNode.class), fieldName);

		CPEFieldRef fieldRef = b.ci.getField(fieldName);

		// Call-site: build the split node once and cache it in the field
		mi.getstatic(b.ci.getField(b.ruleset, JType.get(SplitNode.class), fieldName));
		// The copy is consumed by ifnonnull. When the field is already set, the original is the
		// result.
		mi.dup();

		mi.ifnonnull(nullLabel);
		{
			// The field was null, so the null is dropped before the freshly built tree replaces
			// it. dup keeps one reference on the stack after putstatic stores the other.
			mi.pop();
			genSplitNodeRecr(b, mi, context, splitNode, treeSplit, true);

			mi.dup();
			mi.putstatic(fieldRef);
		}
		mi.SET_LABEL(nullLabel);
	}

	/**
	 * Pushes one SplitNode for splitNode and attaches every child to it. Nested split nodes
	 * recurse, and operation sequences become anonymous rule methods referenced by constant-pool
	 * index.
	 */
	private static void genSplitNodeRecr(ByteCodeContext b, MethodInfo mi, RuleInstance context, 
			AbstractSplitNode splitNode, boolean treeSplit, boolean isRoot) throws CGAException 
	{
		addLineInfo(mi, splitNode);

		int numChildren = 0;

		// Only nested split nodes are counted. Operation-sequence children are added later but are
		// not part of numChildren.
		for (CGANode n : splitNode.children) 
		{
			if (n instanceof AbstractSplitNode)
				numChildren++;
		}

		// [root]
		if (!treeSplit && isRoot) 
		{			
			mi.iconst(numChildren);

			mi.invokestatic(b.ci.getMethod(b.builtins, JType.get(SplitNode.class), 
					"_$createSplitRoot", new JType[] { JType.INT }));
		}

		// [split-node]
		else 
		{
			// constraint 
			mi.getstatic(b.ci.getField(JType.get(splitNode.constraint.getClass()), 
					JType.get(splitNode.constraint.getClass()), splitNode.constraint.name()));

			// callback | float
			boolean inline = false;
			// A size that can be evaluated at compile time is pushed as a double constant and
			// selects the double factory overload. Otherwise CannotEvaluate leads to an anonymous
			// float method, whose method-ref pool index is pushed as an int and selects the int
			// overload.
			try {
				mi.dconst(splitNode.floatExpr.evalFloat());
				inline = true;
			} catch (CannotEvaluate c) {

				MethodInfo mi2 = b.b.openAnonFunction(b, Type.FLOAT, context);

				genCode(b, mi2, context, splitNode.floatExpr);
				mi2.dreturn();
				mi2.closeCode();

				// context.getSignature() is read here, so this path needs a non-null rule context.
				mi.iconst(b.ci.getMethod(b.ruleset, JType.DOUBLE, 
						b.ci.pool[mi2.nameIndex].stringValue(), 
						toJavaTypes(b, context, context.getSignature()))
						.poolIndex);
			}

			// repeat 
			mi.iconst(splitNode.repeat ? 1 : 0);

			// #splits   
			mi.iconst(numChildren);

			if (inline) {
				mi.invokestatic(b.ci.getMethod(b.builtins, JType.get(SplitNode.class), 
						"_$createSplitNode", new JType[] { JType.get(splitNode.constraint.getClass()), 
								JType.DOUBLE, JType.BOOLEAN, JType.INT }));
			}
			else {
				mi.invokestatic(b.ci.getMethod(b.builtins, JType.get(SplitNode.class), 
						"_$createSplitNode", new JType[] { JType.get(splitNode.constraint.getClass()), 
								JType.INT, JType.BOOLEAN, JType.INT }));
			}
		}

		// [children]
		for (CGANode n : splitNode.children) 
		{
			if (n instanceof AbstractSplitNode) 
			{
				// The parent is duplicated so _$addSplitNode(parent, child) consumes one copy and
				// leaves the parent on the stack for the next child and as the final result.
				mi.dup();
				genSplitNodeRecr(b, mi, context, (AbstractSplitNode)n, treeSplit, false);

				mi.invokestatic(b.ci.getMethod(b.builtins, JType.VOID, "_$addSplitNode", 
						new JType[] { JType.get(SplitNode.class), JType.get(SplitNode.class) }));
			}
			else if (n instanceof OperationSequence) 
			{
				mi.dup();
				mi.iconst(opSeqAnon(b, context, (OperationSequence)n).poolIndex);

				mi.invokestatic(b.ci.getMethod(b.builtins, JType.VOID, "_$addOpSeq", 
						new JType[] { JType.get(SplitNode.class), JType.INT }));
			}

			else 
				throw new CGAException.UnexpectedToken(n.getCGAEnvironment(), n.getTreeNode(), n.getClass().getName());
		}
	}

	/**
	 * Pushes the operator arguments and then the pool index of an anonymous rule method compiled
	 * from the scatter body, and calls the builtin named after the operator.
	 */
	private static void scatter(ByteCodeContext b, MethodInfo mi, RuleInstance context, Scatter n) 
			throws CGAException 
	{
		Signature sg = n.op.getSignature();

		// Arguments
		genArguments(b, mi, sg, context, n.params);

		// Scatter body
		mi.iconst(opSeqAnon(b, context, n.opseq).poolIndex);

		mi.invokestatic(b.ci.getMethod(b.builtins, toJavaType(n, sg.getReturnType()), 
				toJavaName(sg.getName()), 
				toJavaTypes(b, n, sg))); // void
	}

	/**
	 * Sets a shape attribute. The first argument is replaced by a key: a Sel node is used as is; a
	 * non-builtin Call gives "<style>$<name>", where name is the constant first parameter; any
	 * other selector gives a literal key. When the Call's referents cannot be combined, the key
	 * string is chosen per style at run time through a tableswitch. A builtin Call leaves the
	 * arguments unchanged.
	 */
	private static void setShapeAttr(ByteCodeContext b, MethodInfo mi, RuleInstance context, SetShapeAttr n) 
			throws CGAException 
	{
		ITypedNode[] params = n.getParams();
		Signature sg = n.getSignature();

		// Array clone is a shallow copy, so replacing args[0] leaves the node's own params array
		// untouched.
		ITypedNode[] args = params.clone();
		if (n.selector instanceof Sel)
		{
			args[0] = n.selector;
		}
		else if (n.selector instanceof Call)
		{
			// Call
			Call sel = (Call)n.selector;
			if (!sel.isBuiltin()) 
			{
				// Selector suffix 
				String suffix = '$' +
						n.getParams()[0].evalStr();

				if (sel.canCombineReferents())
				{
					// "/ce/style/.A$setParam" 
					args[0] = new StrLiteral(n.selector.getCGAEnvironment(), n.selector.getTreeNode(), 
							n.selector.getStyle().getName() + suffix);
				}
				else
				{
					// Drop the first argument, its value is pushed by the switch below
					args = ArrayUtilities.remove(args, 0);

					// Switch statement
					Label eLabel = mi.label();
					Label dfltLabel = mi.label();
					// One case per known style. The tableswitch covers indices 0 to styles.length
					// - 1, and any other selector value goes to the default case.
					Label[] caseLabels = mi.labels(b.styles.length);

					// Sequence (swtch) 
					mi.iconst(b.imp2idx.get(sel.getPrefix()));
					mi.invokestatic(b.ci.getMethod(b.builtins, JType.INT, GET_STYLE_SEL, 
							new JType[] { JType.INT }));

					mi.tableswitch(dfltLabel, 0, caseLabels);

					// Populate cases
					for (int i = 0; i < b.styles.length; i++) 
					{
						mi.SET_LABEL(caseLabels[i]);
						boolean found = false;

						// Within the referent count, the key comes from that referent's style, and
						// a null referent falls back to the first referent's style. Beyond the
						// count, getBestReferentForStyle picks the referent.
						if (i < sel.numReferents()) 
						{
							FunctionInstance referent = sel.getReferent(i);
							if (null != referent) 
							{
								mi.ldc(b.ci.getString(referent.getStyle().getName() + suffix)); // "/s/.A$R"
								found = true;
							}
						} 
						else 
						{
							DefinitionInstance<?> referent = b.getBestReferentForStyle(i, sel);
							mi.ldc(b.ci.getString(referent.getStyle().getName() + suffix)); // "/s/.A$R"
							found = true;
						}

						if (!found) 
						{
							// Selector suffix 
							String styleName = // style##
									sel.getFirstReferent().getStyle() + suffix;

							mi.ldc(b.ci.getString(styleName)); // "/s/.A$A"
						}

						// goto_w takes a wide offset, so the jump to the end label stays valid
						// however large the switch body grows.
						mi.goto_w(eLabel);
					}

					// Default
					mi.SET_LABEL(dfltLabel);
					{
						// Selector suffix
						String styleName = // style##
								sel.getFirstReferent().getStyle() + suffix;

						mi.ldc(b.ci.getString(styleName)); // "/s/.A$A"
					}
					// Exactly one key string is on the stack here. genArguments below pushes the
					// remaining arguments after it, so the key stays first.
					mi.SET_LABEL(eLabel);
				}
			}
		}
		else
		{
			// Selector suffix 
			String suffix = '$' + 
					n.getParams()[0].evalStr();
			
			args[0] = new StrLiteral(n.selector.getCGAEnvironment(), n.selector.getTreeNode(), 
					n.selector.getStyle().getName() + suffix);
		}

		// Arguments
		genArguments(b, mi, sg, context, args);

		mi.invokestatic(b.ci.getMethod(b.builtins, toJavaType(n, sg.getReturnType()), 
				toJavaName(sg.getName()), toJavaTypes(b, n, sg))); // void
	}

	/**
	 * Builtin invocations push their arguments and call the builtin directly. A builtin whose
	 * referents cannot be combined is not supported. Other invocations push an int handle (the
	 * pool index of the target rule method, chosen per style when needed), then the arguments,
	 * then a count, and call _$createShape.
	 */
	private static void invocation(ByteCodeContext b, MethodInfo mi, RuleInstance context, Invocation i) 
			throws CGAException 
	{
		Signature sg = i.getSignature();

		if (i.isBuiltin()) 
		{
			// Arguments 
			genArguments(b, mi, sg, context, i.getParams());

			if (!i.canCombineReferents())
			{
				throw new UnsupportedOperationException();				
			}
			else
			{
				// A one-argument print returning a shape is called through a builtin whose Java
				// return type is the argument type, so the printed value comes back and is then
				// dropped.
				if (PRINT.equals(sg.getName()) && sg.getParamCount() == 1 && sg.getReturnType() == Type.SHAPE)
				{
					mi.invokestatic(b.ci.getMethod(b.builtins, toJavaType(i, sg.getParamType(0)), 
							toJavaName(sg.getName()), toJavaTypes(b, i, sg))); // Type

					// Discard the printed value
					switch (sg.getParamType(0)) 
					{
					case BOOL:
					case STR:
						mi.pop();
						break;
					case FLOAT:
						mi.pop2();
						break;
					default:
						throw new CGAException.IllegalType(i.getCGAEnvironment(), sg.getParamType(0), i.getTreeNode());
					}
				}
				else
				{
					mi.invokestatic(b.ci.getMethod(b.builtins, toJavaType(i, sg.getReturnType()), 
							toJavaName(sg.getName()), toJavaTypes(b, i, sg))); // Type
				}
			}
		}
		else
		{
			if (!i.canCombineReferents())
			{
				Label endLabel = mi.label();
				Label dfltLabel = mi.label();
				Label[] caseLabels = mi.labels(b.styles.length);

				// Sequence (swtch) 
				mi.iconst(b.imp2idx.get(i.getPrefix()));
				mi.invokestatic(b.ci.getMethod(b.builtins, JType.INT, GET_STYLE_SEL, 
						new JType[] { JType.INT }));

				mi.tableswitch(dfltLabel, 0, caseLabels);

				// Populate cases
				for (int sidx = 0; sidx < b.styles.length; sidx++) 
				{
					mi.SET_LABEL(caseLabels[sidx]);

					DefinitionInstance<?> referent = b.getBestReferentForStyle(sidx, i);

					// Rule handle
					mi.iconst(b.ci.getMethod(b.ruleset, toJavaType(i, sg.getReturnType()), 
							toJavaName(referent.getStyle().getName() + '$' + 
									sg.getName()), toJavaTypes(b, i, sg)).poolIndex);

					mi.goto_w(endLabel);
				}

				// Default 
				mi.SET_LABEL(dfltLabel);
				{
					mi.iconst(b.ci.getMethod(b.ruleset, toJavaType(i, sg.getReturnType()), 
							toJavaName(i.getStyle().getName() + '$' + 
									sg.getName()), toJavaTypes(b, i, sg)).poolIndex);
				}		
				mi.SET_LABEL(endLabel);
			}
			else
			{
				// Rule handle
				mi.iconst(b.ci.getMethod(b.ruleset, toJavaType(i, sg.getReturnType()), 
						toJavaName(i.getFirstReferent().getStyle().getName() + '$' + 
								sg.getName()), toJavaTypes(b, i, sg)).poolIndex);
			}

			// Arguments
			genArguments(b, mi, sg, context, i.getParams());

			// #of params
			mi.iconst(2 + i.getParams().length);

			// Use shape factory
			mi.invokestatic(b.ci.getMethod(b.builtins, toJavaType(i, sg.getReturnType()), 
					CREATE_SHAPE, ArrayUtilities.append(
							ArrayUtilities.prepend(JType.INT, toJavaTypes(b, i, sg)), JType.INT)));
		}
	}

	/**
	 * Emits each operation inline, in order, into the current method.
	 */
	private static void opSeq(ByteCodeContext b, MethodInfo mi, RuleInstance context, OperationSequence n) 
			throws CGAException 
	{
		for (CGANode op : n.operations) 
			genCode(b, mi, context, op);
	}

	/**
	 * Compiles the sequence into its own anonymous rule method with the context's signature and
	 * returns a method ref to it. Callers push its poolIndex so the runtime receives the body as a
	 * handle.
	 */
	private static CPEMethodRef opSeqAnon(ByteCodeContext b, RuleInstance context, OperationSequence n) 
			throws CGAException 
	{
		MethodInfo mi = b.b.openAnonRule(b, context);
		genCode(b, mi, context, n);

		mi.return_();
		mi.closeCode();

		return b.ci.getMethod(b.ruleset, JType.VOID, 
				b.ci.pool[mi.nameIndex].stringValue(), 
				toJavaTypes(b, context, context.getSignature()));
	}

	/**
	 * Loads a formal parameter from the local at fp.index. genMethod declares the parameter locals
	 * in signature order before it generates the body.
	 */
	private static void paramRef(ByteCodeContext b, MethodInfo mi, ParameterReference n) 
			throws IllegalType
	{
		FormalParameter fp = n.getFirstReferent();
		LocalVariableInfo lvi = mi.getLocal(fp.index);

		switch (fp.getSignature().getReturnType()) 
		{
		case BOOL: mi.iload(lvi); break;
		case FLOAT: mi.dload(lvi); break;
		case STR: mi.aload(lvi); break;
		default: 
			throw new CGAException.IllegalType(n.getCGAEnvironment(), fp.getSignature().getReturnType(), 
					n.getTreeNode());
		}
	}

	/**
	 * Evaluates the conditions except the last one in order. The first true one runs its case and
	 * jumps to the end. The last case runs when none of them held. Example: with three cases, c0
	 * and c1 are tested and case 2 is the fallback.
	 */
	private static void fConditional(ByteCodeContext b, MethodInfo mi, FunctionConditional n) 
			throws CGAException
	{
		Label eLabel = mi.label();

		for (int i = 0; i < n.conditions.length - 1; i++)
		{
			Label startLabel = mi.label();

			ByteCodeGenerator.genCode(b, mi, null, n.conditions[i]);

			// ifeq consumes the int boolean and skips this case when it is false.
			mi.ifeq(startLabel);
			{
				ByteCodeGenerator.genCode(b, mi, null, n.cases[i]);
				mi.goto_w(eLabel);
			}
			mi.SET_LABEL(startLabel);
		}
		ByteCodeGenerator.genCode(b, mi, null, n.cases[n.cases.length - 1]);
		mi.SET_LABEL(eLabel);
	}

	/**
	 * Same chain as fConditional, but the rule context is passed on so shape operations inside
	 * cases can build anonymous methods.
	 */
	private static void rConditional(ByteCodeContext b, MethodInfo mi, RuleInstance context, 
			RuleConditional n) throws CGAException
	{
		Label eLabel = mi.label();

		for (int i = 0; i < n.conditions.length - 1; i++)
		{
			Label startLabel = mi.label();

			ByteCodeGenerator.genCode(b, mi, context, n.conditions[i]);

			mi.ifeq(startLabel);
			{
				ByteCodeGenerator.genCode(b, mi, context, n.cases[i]);
				mi.goto_w(eLabel);
			}
			mi.SET_LABEL(startLabel);
		}
		ByteCodeGenerator.genCode(b, mi, context, n.cases[n.cases.length - 1]);
		mi.SET_LABEL(eLabel);
	}

	private static void strLiteral(ByteCodeContext b, MethodInfo mi, StrLiteral n) 
	{
		addLineInfo(mi, n);
		mi.ldc(b.ci.getString(n.value));
	}

	private static void floatLiteral(ByteCodeContext b, MethodInfo mi, FloatLiteral n) 
	{
		addLineInfo(mi, n);
		mi.dconst(n.value);
	}

	private static void boolLiteral(ByteCodeContext b, MethodInfo mi, BoolLiteral n) 
	{
		addLineInfo(mi, n);
		mi.iconst(n.value ? 1 : 0);
	}

	/**
	 * Logical, arithmetic and float comparison operators are emitted inline. Non-float
	 * comparisons, non-float "+" and named functions go through static helpers or style-dependent
	 * dispatch. Both operands are always evaluated before the operator, so || and && do not
	 * short-circuit.
	 */
	private static void call(ByteCodeContext b, MethodInfo mi, Call n) 
			throws CGAException 
	{
		Signature sg = n.getSignature();
		String name = sg.getName();

		// Logical Operators
		if ("!".equals(name)) 
		{
			// Arguments
			ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);

			ByteCodeGenerator.addLineInfo(mi, n);
			// Booleans are 0 or 1, so xor with 1 negates: 1 becomes 0 and 0 becomes 1.
			mi.iconst_1();
			mi.ixor();
		}
		else if ("||".equals(name)) 
		{
			// Arguments
			ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
			ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

			ByteCodeGenerator.addLineInfo(mi, n);
			mi.ior();
		}
		else if ("&&".equals(name)) 
		{
			// Arguments
			ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
			ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

			ByteCodeGenerator.addLineInfo(mi, n);
			mi.iand();
		}

		// MathOps
		else if ("-".equals(name)) 
		{
			if (sg.getParamCount() == 1) 
			{
				// Arguments
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);

				ByteCodeGenerator.addLineInfo(mi, n);
				mi.dneg();
			}
			else {
				// Arguments
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

				ByteCodeGenerator.addLineInfo(mi, n);
				mi.dsub();
			}
		}
		else if ("+".equals(name))  
		{
			if (sg.getParamType(0) == Type.FLOAT && 
					sg.getParamType(1) == Type.FLOAT)
			{
				// Arguments
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

				ByteCodeGenerator.addLineInfo(mi, n);
				mi.dadd();
			}
			else
			{
				// Arguments
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

				ByteCodeGenerator.addLineInfo(mi, n);
				// The "+" helper is taken from the builtins class or the ruleset depending on
				// whether the call is builtin, and its descriptor comes from the parameter types.
				mi.invokestatic(b.ci.getMethod((n.isBuiltin() ? b.builtins : b.ruleset), 
						toJavaType(n, sg.getReturnType()), "_$add", 
						toJavaTypes(b, n, sg)));
			}
		}
		else if ("*".equals(name)) 
		{
			// Arguments
			ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
			ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

			ByteCodeGenerator.addLineInfo(mi, n);
			mi.dmul();
		}
		else if ("/".equals(name)) 
		{
			// Arguments
			ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
			ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

			ByteCodeGenerator.addLineInfo(mi, n);
			mi.ddiv();
		}
		else if ("%".equals(name)) 
		{
			// Arguments
			ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
			ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

			ByteCodeGenerator.addLineInfo(mi, n);
			mi.drem();
		}
		else if ("==".equals(name)) 
		{
			if (sg.getParamType(0) == Type.FLOAT && 
					sg.getParamType(1) == Type.FLOAT)
			{
				// Arguments
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

				// dcmpl yields 0 only when equal; (x & 1) ^ 1 maps that to 1
				ByteCodeGenerator.addLineInfo(mi, n);
				mi.dcmpl();

				mi.iconst_1();
				mi.iand(); 
				mi.iconst_1();
				mi.ixor();
			}
			else if (sg.getParamType(0) == Type.BOOL && 
					sg.getParamType(1) == Type.BOOL)
			{
				// Arguments
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

				// examples:
				// 0 ^ 0 == 0
				// 1 ^ 0 == 1
				// 0 ^ 1 == 1
				// 1 ^ 1 == 0
				ByteCodeGenerator.addLineInfo(mi, n);
				mi.ixor();
				
				mi.iconst_1();
				mi.ixor();
			}
			else
			{
				// Arguments
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

				ByteCodeGenerator.addLineInfo(mi, n);
				mi.invokestatic(b.ci.getMethod((n.isBuiltin() ? b.builtins : b.ruleset), 
						toJavaType(n, sg.getReturnType()), EQ, 
						toJavaTypes(b, n, sg)));
			}
		}
		else if ("!=".equals(name)) 
		{
			if (sg.getParamType(0) == Type.FLOAT && 
					sg.getParamType(1) == Type.FLOAT)
			{
				// Arguments
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

				ByteCodeGenerator.addLineInfo(mi, n);
				// dcmpl gives -1, 0 or 1, and "& 1" maps these to 1, 0 and 1, so only equal
				// operands give false. A NaN operand gives -1 and so true.
				mi.dcmpl();

				mi.iconst_1();
				mi.iand(); 
			}
			else if (sg.getParamType(0) == Type.BOOL && 
					sg.getParamType(1) == Type.BOOL)
			{
				// Arguments
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

				ByteCodeGenerator.addLineInfo(mi, n);
				// Xor of two booleans is 1 exactly when they differ.
				mi.ixor();
			}
			else
			{
				// Arguments
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

				ByteCodeGenerator.addLineInfo(mi, n);
				mi.invokestatic(b.ci.getMethod((n.isBuiltin() ? b.builtins : b.ruleset), 
						toJavaType(n, sg.getReturnType()), "_$neq", 
						toJavaTypes(b, n, sg)));
			}
		}
		else if ("<".equals(name)) 
		{
			if (sg.getParamType(0) == Type.FLOAT && 
					sg.getParamType(1) == Type.FLOAT)
			{
				Label eLabel = mi.label();
				Label startLabel = mi.label();

				// Arguments
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

				ByteCodeGenerator.addLineInfo(mi, n);
				// dcmpg pushes 1 when either operand is NaN, so ifge branches and a comparison
				// with NaN yields false.
				mi.dcmpg();

				mi.ifge(startLabel);
				{
					mi.iconst_1();
					mi.goto_(eLabel);
				}
				mi.SET_LABEL(startLabel);
				mi.iconst_0();

				mi.SET_LABEL(eLabel);
			}
			else
			{
				// Arguments
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

				ByteCodeGenerator.addLineInfo(mi, n);
				mi.invokestatic(b.ci.getMethod((n.isBuiltin() ? b.builtins : b.ruleset), 
						toJavaType(n, sg.getReturnType()), "_$lt", 
						toJavaTypes(b, n, sg)));
			}
		}
		else if ("<=".equals(name)) 
		{
			if (sg.getParamType(0) == Type.FLOAT && 
					sg.getParamType(1) == Type.FLOAT)
			{
				Label eLabel = mi.label();
				Label startLabel = mi.label();

				// Arguments
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

				ByteCodeGenerator.addLineInfo(mi, n);
				// With a NaN operand dcmpg yields 1, so ifgt takes the false branch; 2.0 <= 2.0
				// gives 0 and falls through to true.
				mi.dcmpg();

				mi.ifgt(startLabel);
				{
					mi.iconst_1();
					mi.goto_(eLabel);
				}
				mi.SET_LABEL(startLabel);
				mi.iconst_0();

				mi.SET_LABEL(eLabel);
			}
			else
			{
				// Arguments
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

				ByteCodeGenerator.addLineInfo(mi, n);
				mi.invokestatic(b.ci.getMethod((n.isBuiltin() ? b.builtins : b.ruleset), 
						toJavaType(n, sg.getReturnType()), "_$leq", 
						toJavaTypes(b, n, sg)));
			}
		}
		else if (">".equals(name)) 
		{
			if (sg.getParamType(0) == Type.FLOAT && 
					sg.getParamType(1) == Type.FLOAT)
			{
				Label eLabel = mi.label();
				Label startLabel = mi.label();

				// Arguments
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

				ByteCodeGenerator.addLineInfo(mi, n);
				// dcmpl yields -1 on NaN, so ifle branches and ">" is false for NaN operands, as
				// in the "<" and "<=" paths.
				mi.dcmpl();

				mi.ifle(startLabel);
				{
					mi.iconst_1();
					mi.goto_(eLabel);
				}
				mi.SET_LABEL(startLabel);
				mi.iconst_0();

				mi.SET_LABEL(eLabel);
			}
			else
			{
				// Arguments
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

				ByteCodeGenerator.addLineInfo(mi, n);
				mi.invokestatic(b.ci.getMethod((n.isBuiltin() ? b.builtins : b.ruleset), 
						toJavaType(n, sg.getReturnType()), "_$gt", 
						toJavaTypes(b, n, sg)));
			}
		}
		else if (">=".equals(name)) 
		{
			if (sg.getParamType(0) == Type.FLOAT && 
					sg.getParamType(1) == Type.FLOAT)
			{
				Label eLabel = mi.label();
				Label startLabel = mi.label();

				// Arguments
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

				ByteCodeGenerator.addLineInfo(mi, n);
				// dcmpl yields -1 on NaN, so ">=" is false when either operand is NaN.
				mi.dcmpl();

				mi.iflt(startLabel);
				{
					mi.iconst_1();
					mi.goto_(eLabel);
				}
				mi.SET_LABEL(startLabel);
				mi.iconst_0();

				mi.SET_LABEL(eLabel);
			}
			else
			{		
				// Arguments
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[0]);
				ByteCodeGenerator.genCode(b, mi, null, n.getParams()[1]);

				ByteCodeGenerator.addLineInfo(mi, n);
				mi.invokestatic(b.ci.getMethod((n.isBuiltin() ? b.builtins : b.ruleset), 
						toJavaType(n, sg.getReturnType()), "_$geq", 
						toJavaTypes(b, n, sg)));
			}
		}

		// Functions (including user-defined)
		else 
		{
			// Arguments
			genArguments(b, mi, sg, null, n.getParams());

			ByteCodeGenerator.addLineInfo(mi, n);

			// Under NO_DEAD_CODE, sel with one string argument emits no call, and the argument
			// value stays on the stack as the result.
			if (b.opts.has(Option.NO_DEAD_CODE) && 
					"sel".equals(sg.getName()) && sg.getParamCount() == 1 && sg.getParamType(0) == Type.STR)
			{
				return;
			}

			// When referents cannot be combined, the tableswitch emits a complete call for each
			// style's best referent. The default case uses the first referent.
			if (!n.canCombineReferents())
			{
				Label endLabel = mi.label();
				Label dfltLabel = mi.label();
				Label[] caseLabels = mi.labels(b.styles.length);

				// Sequence (swtch) 
				mi.iconst(b.imp2idx.get(n.getPrefix()));
				mi.invokestatic(b.ci.getMethod(b.builtins, JType.INT, GET_STYLE_SEL, 
						new JType[] { JType.INT }));

				mi.tableswitch(dfltLabel, 0, caseLabels);

				// Populate cases
				for (int sidx = 0; sidx < b.styles.length; sidx++) 
				{
					mi.SET_LABEL(caseLabels[sidx]);

					DefinitionInstance<?> referent = b.getBestReferentForStyle(sidx, n);

					genInvocataion(b, mi, n, referent);
					mi.goto_w(endLabel);
				}

				// Default 
				mi.SET_LABEL(dfltLabel);
				{
					genInvocataion(b, mi, n, n.getFirstReferent());
				}
				mi.SET_LABEL(endLabel);
			}
			else
			{
				genInvocataion(b, mi, n, n.getFirstReferent());
			}
		}
	}

	/**
	 * Pushes each argument in the form the callee's descriptor expects. A scale parameter pushes a
	 * Scale constant named by its constraint and then the value, two stack entries. An enum
	 * parameter pushes an enum constant, resolved at compile time when possible and otherwise by
	 * calling valueOf at run time on the evaluated string. Any other parameter is generated as a
	 * plain expression.
	 */
	private static void genArguments(ByteCodeContext b, MethodInfo mi,
			Signature sg, RuleInstance context, ITypedNode[] params) 
					throws IllegalType, CannotEvaluate, CGAException 
	{
		for (int i = 0; i < params.length; i++) 
		{
			if (isScale(sg, i)) 
			{
				mi.getstatic(b.ci.getField(JType.get(Scale.class), 
						JType.get(Scale.class), params[i].getConstraint().name()));
				genCode(b, mi, context, params[i]);
			}
			else if (isEnum(sg, i)) 
			{
				addLineInfo(mi, params[i]);

				try {
					// Lookup field 
					String name = ByteCodeGenerator.toJavaName(params[i].evalStr());
					JType clsType = b.b.getParamClass(sg, i);

					try {
						Class cls = clsType.getCls();
						// A class that is not an enum, or a name with no matching constant, is
						// reported as an illegal selector at compile time.
						if (!Enum.class.isAssignableFrom(cls) || EnumUtilities.valueOf(cls, name) == null) 
							throw new CGAException.IllegalParameter(params[0].getCGAEnvironment(), 
									"Illegal selector '" + 
											name + "'", params[i].getTreeNode());

						// Without INLINE, a known constant is still resolved at run time:
						// CannotEvaluate is thrown on purpose to reach the valueOf path below.
						if (!b.opts.has(Option.INLINE))
							throw new CGAException.CannotEvaluate(params[0].getCGAEnvironment(), params[i].getTreeNode());

						mi.getstatic(b.ci.getField(clsType, clsType, name));
					} catch (ClassNotFoundException cnfe) {
						genCode(b, mi, context, params[i]); 
						mi.invokestatic(b.ci.getMethod(b.b.getParamClass(sg, i), 
								b.b.getParamClass(sg, i), VALUE_OF, 
								new JType[] { JType.STRING }));
					}
				} catch (CannotEvaluate ce) {
					genCode(b, mi, context, params[i]); 
					mi.invokestatic(b.ci.getMethod(b.b.getParamClass(sg, i), 
							b.b.getParamClass(sg, i), VALUE_OF, 
							new JType[] { JType.STRING }));
				}
			}
			else genCode(b, mi, context, params[i]); 
		}
	}

	/**
	 * A scale parameter is an enum parameter whose whole constraint set lies within
	 * ScaledInvocation.ALL_SET.
	 */
	private static boolean isScale(Signature sg, int i) 
	{
		if (isEnum(sg, i) && 
				ScaledInvocation.ALL_SET.containsAll(sg.getParamConstraints().get(i)))
			return true;

		return false;
	}

	/**
	 * A parameter counts as enum-typed when the signature has a constraint list and that position
	 * holds a non-null entry.
	 */
	private static boolean isEnum(Signature sg, int i) 
	{
		if (null != sg.getParamConstraints() &&
				null != sg.getParamConstraints().get(i))
			return true;

		return false;
	}

	/**
	 * Leaves a double handle for the key styleName combined with each argument in turn. Example:
	 * with one float argument, GET_HANDLE(key) gives h0, and GET_HANDLE(h0, x) gives the handle
	 * for that argument value. With a label, a copy is tested and the code jumps there when the
	 * handle is zero, keeping the original on the stack.
	 */
	static void genAttrLookup(ByteCodeContext b, MethodInfo mi, DefinitionInstance<?> defi, 
			CPEString styleName, LocalVariableInfo[] args, Label label) throws IllegalType 
	{
		Signature sig = defi.getSignature();

		// Attribute look-up / peekStr vs. set Str
		mi.ldc(styleName); // "/s/.A$R"

		// Rule handle
		mi.invokestatic(b.ci.getMethod(b.builtins, JType.DOUBLE, GET_HANDLE, 
				new JType[] { JType.STRING })); // #.A$R

		// Arguments
		for (int i = 0; i < sig.getParamCount(); i++) {
			switch (sig.getParamType(i)) 
			{
			case BOOL:
				mi.iload(args[i]);
				mi.invokestatic(b.ci.getMethod(b.builtins, JType.DOUBLE, GET_HANDLE, 
						new JType[] { JType.DOUBLE, JType.BOOLEAN })); // #.A$R#false
				break;
			case FLOAT:
				mi.dload(args[i]);
				mi.invokestatic(b.ci.getMethod(b.builtins, JType.DOUBLE, GET_HANDLE, 
						new JType[] { JType.DOUBLE, JType.DOUBLE })); // #.A$R#1
				break;
			case STR:
				mi.aload(args[i]);
				mi.invokestatic(b.ci.getMethod(b.builtins, JType.DOUBLE, GET_HANDLE, 
						new JType[] { JType.DOUBLE, JType.STRING })); // #.A$R#"Hi World"
				break;
			default: 
				throw new CGAException.IllegalType(defi.getCGAEnvironment(), sig.getReturnType(), 
						defi.getTreeNode());
			}
		}

		if (null != label)
		{
			mi.dup2();
			ByteCodeGenerator.genZeroCheck(mi, label);
		}
	}

	/**
	 * Emits a use of defi's value or a call to it. With the genCachedAttrLookups flag and
	 * CACHE_ATTRS set and NO_ATTR_LOOKUP unset, a parameterless attribute or constant is peeked
	 * directly from its cached handle without calling the method. This uses the key under which
	 * genMethod stores the value.
	 */
	private static void genInvocataion(ByteCodeContext b, MethodInfo mi, Call n, 
			DefinitionInstance<?> defi) throws IllegalType 
	{
		Signature sg = defi.getSignature();
		Style style = defi.getStyle();

		// Combine
		String methodName = (defi.isBuiltin() ? "" : style.getName() + '$') +
				sg.getName();

		// Generate cached attribute look-ups and constant
		if (b.genCachedAttrLookups &&
				b.opts.has(Option.CACHE_ATTRS) &&
				!b.opts.has(Option.NO_ATTR_LOOKUP) &&
				(defi.isAttribute() || 
						defi.isConst()) &&
						sg.getParamCount() == 0) 
		{
			mi.ldc(b.ci.getString(methodName)); // "/s/.A$B"

			mi.invokestatic(b.ci.getMethod(b.builtins, JType.DOUBLE, GET_HANDLE, 
					new JType[] { JType.STRING })); // #.A$B

			switch (sg.getReturnType())
			{
			case BOOL:
				mi.invokestatic(b.ci.getMethod(b.builtins, JType.BOOLEAN, PEEK_BOOL, 
						new JType[] { JType.DOUBLE }));
				break;
			case FLOAT:
				mi.invokestatic(b.ci.getMethod(b.builtins, JType.DOUBLE, PEEK_FLOAT, 
						new JType[] { JType.DOUBLE }));
				break;
			case STR:
				mi.invokestatic(b.ci.getMethod(b.builtins, JType.STRING, PEEK_STR, 
						new JType[] { JType.DOUBLE }));
				break;
			default: 
				throw new CGAException.IllegalType(defi.getCGAEnvironment(), sg.getReturnType(), 
						defi.getTreeNode());
			}
		}
		else 
		{
			// Only builtins with no definition are called on the builtins class. Builtins that
			// have a definition are resolved on the ruleset under their own name.
			boolean isBuiltin = defi.isBuiltin() && defi.getDefinition() == null;

			String tMethodName = toJavaName(isBuiltin ? sg.getName() : toJavaName(methodName));
			// genGetObjectAttr emits getObjectAttr with one or two parameters into the ruleset, so
			// those calls are redirected there even when marked builtin.
			if (sg.getParamCount() == 1 || sg.getParamCount() == 2)
			{
				// getObjectAttr is generated into the ruleset itself
				if (sg.getName().equals("getObjectAttr"))
				{
					isBuiltin = false;
				}
			}
			
			mi.invokestatic(b.ci.getMethod(isBuiltin ? b.builtins : b.ruleset, 
					toJavaType(defi, sg.getReturnType()), // Type
					tMethodName, // toJavaName("/s/.A$A") 
					toJavaTypes(b, defi, sg))); 
		}
	}

	/**
	 * Nodes from the ":cgalib" style get no line entries, so line numbers refer to the user's
	 * source. Region lines are zero-based and are shifted to the one-based numbering that bytecode
	 * line tables use.
	 */
	private static void addLineInfo(MethodInfo mi, ICGANode n) 
	{
		if (n instanceof CGANode && ":cgalib".equals(((CGANode)n).getStyle().getName()))
			return;

		mi.lineNumber(n.getRegion().getLineZeroBased() + 1);
	}

	/**
	 * Reserved CGA names map to their fixed Java names. Any other name has '.' and ':' replaced by
	 * '$'. Example: "a.b:c" becomes "a$b$c".
	 */
	public static String toJavaName(String s) 
	{
		if (s.equals("float"))
			return FLOAT;
		else if (s.equals("["))
			return PUSH;
		else if (s.equals("]"))
			return POP;
		return s.replace('.', '$').replace(':', '$');
	}

	/**
	 * Reverses toJavaName only partly: every '$' becomes '.'. So "a$b$c" returns as "a.b.c", and a
	 * source ':' or '$' does not survive the round trip.
	 */
	public static String toCGAName(String s) 
	{
		if (FLOAT.equals(s)) return "float";
		else if (PUSH.equals(s)) return "[";
		else if (POP.equals(s)) return "]";
		return s.replace('$', '.');
	}

	/**
	 * Builds the Java parameter list for a signature, which can be longer than the CGA parameter
	 * count. A HANDLE parameter of a split becomes SplitNode. A scale parameter adds Scale and
	 * then its value type. Another enum parameter adds its resolved class. Everything else goes
	 * through toJavaType.
	 */
	static JType[] toJavaTypes(ByteCodeContext b, ICGANode refNode, Signature sg) 
			throws CGAException.IllegalType 
	{
		List<JType> jL = new ArrayList<>();

		for (int i = 0; i < sg.getParamCount(); i++) 
		{
			if (refNode instanceof AbstractSplit && 
					sg.getParamType(i) == Type.HANDLE) 
			{
				jL.add(JType.get(SplitNode.class));
			}
			else if (isScale(sg, i)) {
				jL.add(JType.get(Scale.class));
				jL.add(ByteCodeGenerator.toJavaType(refNode, sg.getParamType(i)));
			}
			else if (isEnum(sg, i)) {
				jL.add(b.b.getParamClass(sg, i));
			}
			else
			{
				jL.add(ByteCodeGenerator.toJavaType(refNode, sg.getParamType(i)));
			}
		}

		return jL.toArray(new JType[jL.size()]);
	}

	/**
	 * Maps Java parameter classes back to CGA types, the inverse of toJavaTypes. Scale followed by
	 * double collapses to a single FLOAT. Any other enum becomes an array of its constant names in
	 * CGA form. Example: [Scale, double, String] gives [FLOAT, STR].
	 */
	static Object[] toCGATypes(Class<?>... clsA)
	{
		List<Object> oL = new ArrayList<>(clsA.length);

		for (int i = 0; i < clsA.length; i++)
		{
			if (ClassUtilities.CLS_Enum.isAssignableFrom(clsA[i])) 
			{
				if (clsA[i] == Scale.class) 
				{
					oL.add(toCGAType(ClassUtilities.CLS_double));
					// Skips the next class on the assumption that it is the double value paired
					// with the Scale.
					i++; // Consume double
				}
				else
				{
					String[] nameA = EnumUtilities.toStringArray(clsA[i]);					
					for (int j = 0; j < nameA.length; j++)
						nameA[j] = toCGAName(nameA[j]);
					oL.add(nameA);
				}
			}
			else
				oL.add(toCGAType(clsA[i]));
		}

		return oL.toArray();
	}

	/**
	 * HANDLE maps to int because handles are passed as constant-pool indices. SHAPE maps to void.
	 * Any other type raises IllegalType for refNode.
	 */
	static JType toJavaType(ICGANode refNode, Type type) throws CGAException.IllegalType
	{
		switch (type)
		{
		case HANDLE: return JType.INT;
		case BOOL: return JType.BOOLEAN;
		case FLOAT: return JType.DOUBLE;
		case STR: return JType.STRING;
		case SHAPE: return JType.VOID;
		default: throw new CGAException.IllegalType(refNode.getCGAEnvironment(), type, refNode.getTreeNode());
		}
	}

	/**
	 * Both SplitNode and int map back to HANDLE. Any other class raises TypeNotPresentException.
	 */
	static Type toCGAType(Class<?> cls) 
	{
		if(cls == ClassUtilities.CLS_boolean) return Type.BOOL;
		else if(cls == ClassUtilities.CLS_double) return Type.FLOAT;
		else if(cls == ClassUtilities.CLS_String) return Type.STR;
		else if(cls == SplitNode.class) return Type.HANDLE;	
		else if(cls == ClassUtilities.CLS_int) return Type.HANDLE;	
		throw new TypeNotPresentException(cls.getName(), null);
	}
}
