/*
 * Generates C++ interface sources from a context class, using the enum and method listings and the
 * type-mapping helpers inherited from CPPIfGenerator. generate writes ProcessorBuiltins.h, gc.h,
 * gc.cpp and ProcessorDispatch.cpp under core/spu/generated. generateStubs writes a
 * ProcessorBuiltins.cpp whose bodies only print a not-implemented message and return a dummy
 * value. Each writer opens its own PrintWriter, which replaces any existing file. The OP enum, the
 * OP_NAME_SIG table and the dispatch switch all loop over getM2EnumOrdered, so their entries line
 * up only while that ordering is stable.
 */
package com.esri.cgac;

import com.procedural.cityengine.version.CGAVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Map.Entry;

import org.corebounce.util.ClassUtilities;
import org.corebounce.util.EnumUtilities;
import org.corebounce.util.TextUtilities;

public class CPPIfGeneratorGrammarCore extends CPPIfGenerator {
	 
	public CPPIfGeneratorGrammarCore(
			Class<?> contextClass,
			File outputDir
			) throws ClassNotFoundException {
		super(contextClass, outputDir);
	}
	
	
	public void generate() throws IOException, ClassNotFoundException {
		// Fails when the path exists as a plain file; mkdirs creates only dir itself, so
		// core/spu/generated must already exist or the PrintWriter constructors throw
		// FileNotFoundException.
		if(dir.exists() && !dir.isDirectory())
			throw new IOException("'" + dir + "' is not a directory.");
		
		dir.mkdirs();
		
		generateProcessorHeader();		
		generateHeader();
		generateImplementation();
		
	}
	
	public void generateStubs() throws IOException, ClassNotFoundException {
		if(dir.exists() && !dir.isDirectory())
			throw new IOException("'" + dir + "' is not a directory.");
		
		// The stub file is written directly into dir, not into the generated subdirectory, so this
		// needs no nested folders.
		dir.mkdirs();
		
		generateDummyBuiltins();
		
		
	}
	
	
	private void generateHeader() throws FileNotFoundException, ClassNotFoundException {
		PrintWriter out = new PrintWriter(new File(dir, "core/spu/generated/gc.h")); 
		CPPGeneratorUtils.writeHeader(out);
		
		out.println("#ifndef GC_H_");
		out.println("#define GC_H_");
		out.println();
		
		out.println("#include \"util/Version.h\"");
		out.println("#include <string>");
		out.println("#include \"boost/shared_ptr.hpp\"");
		out.println();
		out.println("class DerivationContext;");
		out.println("class OperandStack;");
		out.println();
		out.println("namespace GC {");
		out.println();
		out.println("extern const util::Version CGAC_1_2;");
		out.println("extern const util::Version CGAC_1_3;");
		out.println("extern const util::Version CGAC_1_4;");
		out.println("extern const util::Version CGAC_CURRENT;");
		out.println("extern const char*         CGAC_CURRENT_FULL;");
		out.println();
		out.println("extern const util::Version CGA_CURRENT;");
		out.println();
		out.println("namespace Enum { typedef int Enum; }");
		
		// Each entry's value is already a complete C++ declaration and is printed verbatim, in the
		// same order that gc.cpp uses for the enum string table.
		for(Entry<Class<Enum<?>>, String> e : getEnumsOrdered()) {
			out.println(e.getValue());
		}
		
		out.println();
		out.println("enum OP {");
		for(Entry<Method, String> e : getM2EnumOrdered())
			out.println("\t" + e.getValue() + ",");
		// N_OPS follows the last op, so it equals the op count: with three ops numbered 0 to 2,
		// N_OPS is 3.
		out.println("\tN_OPS");
		out.println("};");
		// The table holds two strings per op, so op k's name sits at index 2k and its signature at
		// 2k+1, matching the loop in generateImplementation.
		out.println("extern const char* OP_NAME_SIG[];");
		out.println();
		
		out.println("};");
		out.println();
		out.println("#endif // GC_H_");
		
		out.close();
		
	}
	
	private void generateProcessorHeader() throws FileNotFoundException, ClassNotFoundException {
		StringBuilder declBuiltIn = new StringBuilder();
		// Prototypes are collected before the file is opened, so a failing type mapping leaves no
		// half-written header.
		for(Method m : getDeclaredMethodsOrdered())
			declBuiltIn.append(toCPPProto(m)).append('\n');
		
		PrintWriter out = new PrintWriter(new File(dir, "core/spu/generated/ProcessorBuiltins.h"));
		CPPGeneratorUtils.writeHeader(out);
		out.println();
		
		out.println("void dispatch(OperandStack& stack, GC::OP op);");
		out.println();
		out.println();
		out.println(declBuiltIn.toString());
		out.println();
		out.close();
		
		
	}
	
	private void generateDummyBuiltins() throws FileNotFoundException, ClassNotFoundException {
		PrintWriter out = new PrintWriter(new File(dir, "ProcessorBuiltins.cpp"));
		CPPGeneratorUtils.writeHeader(out);
		out.println("#include <iostream>");
		out.println("#include <limits>");
		out.println("#include \"core/spu/DerivationContext.h\"");
		out.println("#include \"core/util/Exception.h\"");
		out.println("#include \"core/spu/gc/GCBase.h\"");
		out.println("#include \"core/spu/generated/gc.h\"");
		out.println();
		out.println();
		
		for(Method m : getDeclaredMethodsOrdered()) {
			// The Processor:: prefix turns each prototype into a qualified member definition.
			String sig = toCPPNameSig(m, "Processor::");
			out.print(sig + " {\n");
			out.println("\tstd::cerr << \"Builtin " + sig + " not implemented yet.\" << std::endl;");
			// The dummy return statement is chosen by the Java return type, so non-void stubs
			// still compile.
			out.println("\t" + toCPPDummyValRet(m.getReturnType()));
			out.println("}");
			out.println();
		}
		
		out.close();
	}
	
	/**
	 * Returns false for op names that get no float checks: names starting with
	 * _, ISNAN, ISINF, PRINT, REPORT, or SET/STR followed by a digit.
	 */
	private static boolean addFloatChecks(String name) {
		if(name.startsWith("_")) return false;
		if(name.startsWith("ISNAN")) return false;
		if(name.startsWith("ISINF")) return false;
		if(name.startsWith("PRINT")) return false;
		if(name.startsWith("REPORT")) return false;
		// The length test keeps charAt in range: "SET" alone keeps checks, "SET2" drops them and
		// "SETX" keeps them.
		if(name.startsWith("SET") && name.length() > 3 && isNumeric(name.charAt(3))) return false;
		if(name.startsWith("STR") && name.length() > 3 && isNumeric(name.charAt(3))) return false;
		
		return true;
	}
	private static boolean isNumeric(char c) {
		if(c >= '0' && c <= '9') return true;
		return false;
	}

	
	private void generateImplementation() throws FileNotFoundException, ClassNotFoundException {
		PrintWriter out = new PrintWriter(new File(dir, "core/spu/generated/gc.cpp"));        
        
		CPPGeneratorUtils.writeHeader(out);
		out.println("#include \"gc.h\"");
		out.println("#include \"core/spu/gc/GCBase.h\"");
		out.println();
		out.println("namespace GC {");
		out.println();
		
		// The bundle version's first two dot-separated parts become CGAC_CURRENT, so "1.4.0.x"
		// yields Version(1,4); fewer than two parts would throw ArrayIndexOutOfBoundsException.
		String fullVersion = Activator.getDefault().getBundle().getVersion().toString();
		String[] tokens = TextUtilities.split(fullVersion, '.');
		
		out.println("const util::Version CGAC_1_2     = util::Version(1,2);");
		out.println("const util::Version CGAC_1_3     = util::Version(1,3);");
		out.println("const util::Version CGAC_1_4     = util::Version(1,4);");
		out.println("const util::Version CGAC_CURRENT = util::Version(" + tokens[0] + "," + tokens[1] + ");");
		out.println("const char* CGAC_CURRENT_FULL    = \"" + fullVersion + "\";");
		out.println();
		
		// The second field of the first CGA_VERSIONS row is split the same way into major and
		// minor for CGA_CURRENT.
		String[] cgaTokens = TextUtilities.split(CGAVersion.CGA_VERSIONS[0][1], '.');
		out.println("const util::Version CGA_CURRENT = util::Version(" + cgaTokens[0] + "," + cgaTokens[1] + ");");
		out.println();
		
		out.println("void initEnums(EnumStringsToOrdinalMap& enumStrings2OrdinalMap) {");
		
		for(Entry<Class<Enum<?>>, String> e : getEnumsOrdered()) {
			String[] vals = EnumUtilities.toStringArray(e.getKey());
			// Ordinals are array positions, so the third string of an enum is registered with
			// ordinal 2.
			for(int i=0; i < vals.length; ++i) {
				out.println("\tenumStrings2OrdinalMap.insert(\"" + toSimple(e.getKey()) + "\",\"" + vals[i] + "\", " + i + ");");
			}
		}		
		out.println("}");
		out.println();
		
		out.println("const char * OP_NAME_SIG[] = {");
		for(Entry<Method, String> e : getM2EnumOrdered()) {
			out.println("\t\"" + e.getKey().getName() + "\",");
			out.println("\t\"" + m2sig.get(e.getKey()) + "\",");
		}
		out.println("};");
		out.println();
		
		out.println();
		out.println("}");
		out.close();
		
		// ------------------------------------------------------------------------------
		
		out = new PrintWriter(new File(dir, "core/spu/generated/ProcessorDispatch.cpp"));
		CPPGeneratorUtils.writeHeader(out);
		out.println("#include \"gc.h\"");
		out.println("#include \"core/spu/gc/GCBase.h\"");
		out.println("#include \"core/spu/vm/OperandStack.h\"");
		out.println("#include \"core/spu/vm/Processor.h\"");
		out.println();
		out.println("void Processor::dispatch(OperandStack& stack, GC::OP op) {");
		// The current op is stored on the processor before any argument is popped.
		out.println("\tmBuiltinOp = op;");
		out.println("\tswitch(op) {");
		for(Entry<Method, String> e : getM2EnumOrdered()) {
			Method m = e.getKey();
			out.println("\tcase GC::" + e.getValue() + ": {");
			// arguments are popped from the stack in reverse order
			for(int i=m.getParameterTypes().length - 1; i >= 0; --i) {
				// For a method (a, b) the generated code pops b first, then a, and the op's enum
				// name decides whether toPop adds float checks.
				out.println("\t\t" + toCPPType(m.getParameterTypes()[i]) + " " + getParamName(m, i) + " = " + toPop(m.getParameterTypes()[i], addFloatChecks(e.getValue()), i) + ";");
		
			}
			// Void builtins are called only for their effect; otherwise the result is pushed back
			// onto the stack with the push call that toPush picks for the return type.
			if(m.getReturnType() == ClassUtilities.CLS_void) {
				out.print("\t\t" + toCPPName(m.getName()) + '(');
				for(int i=0; i < m.getParameterTypes().length; ++i) {
					if(i > 0) out.print(", ");
					out.print(getParamName(m, i));
				}
				out.println(");");
				out.println("\t\tbreak;\n\t}");
			} else {
				out.print("\t\tstack." + toPush(m.getReturnType()) + "("  + toCPPName(m.getName()) + '(');
				for(int i=0; i < m.getParameterTypes().length; ++i) {
					if(i > 0) out.print(", ");
					out.print(getParamName(m, i));
				}
				out.println("));");
				out.println("\t\tbreak;}");
			}
		}
		// Values without a case, such as N_OPS, fall through and do nothing.
		out.println("\tdefault: break;");
		out.println("\t}");
		out.println("}");
		out.close();
	}
	
}
