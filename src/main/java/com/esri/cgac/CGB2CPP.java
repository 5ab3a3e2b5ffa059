/*
 * Emits a C++ header and source pair for a compiled CGA program, writing the header to hout and
 * the source to out in step. Callers must invoke begin, then writeCPP, then end, all with the same
 * class name. begin opens the include guard and the cgb namespace. writeCPP writes the class:
 * wide-string constants for styles, attributes and rules, typed attribute setters, and the program
 * bytes as an array. end closes the namespace and the guard.
 */
package com.esri.cgac;

import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.Style;

import java.io.PrintWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.corebounce.util.TextUtilities;

public class CGB2CPP {
	
	/**
	 * Builds a C++ identifier by prefixing a leading digit with F, turning '.' and '$' into '_'
	 * and upper-casing, e.g. "3d.model" gives "F3D_MODEL"; s must be non-empty or charAt(0)
	 * throws.
	 */
	private static String toConst(String s) {
		if (Character.isDigit(s.charAt(0)))
			s = "F" + s;
		return s.replace('.', '_').replace('$', '_').toUpperCase();
	}
	
	/**
	 * Echoes the generation time and each argument in double quotes, so the command that produced
	 * the file can be read back from it.
	 */
	private static void header(PrintWriter out, String[] args) {
		out.println("//--------------------------------------------------");
		out.println("// ! DO NOT MODIFY ! automatically generated");
		out.println("// " + new Date());
		out.print("// cgac ");
		for (String a : args)
			out.print(" \"" + a + '"');
		out.println("\n//--------------------------------------------------");
	}
	
	/**
	 * The guard macro comes from the class name, e.g. "Rules" gives RULES_H_, and the source
	 * includes clsName + ".h", so the header file must carry that name.
	 */
	static void begin(final String clsName, final String[] args, 
			final PrintWriter out, final PrintWriter hout) {

		final String varName = toConst(clsName);
		
		header(hout, args);
		header(out, args);
		
		hout.println("#ifndef " + varName + "_H_");
		hout.println("#define " + varName + "_H_");
		hout.println("#include \"prt/InitialShape.h\"");
		hout.println("namespace cgb {");

		out.println("#include \""+ clsName + ".h" + "\"");
		out.println("");
		out.println("namespace cgb {");
	}
	
	/**
	 * Declares a static member in the header and defines it in the source as a wide literal of the
	 * raw name, e.g. prefix STYLE and name "Default" give STYLE_DEFAULT = L"Default".
	 */
	private static void stringConst(final String clsName,
			final PrintWriter out, final PrintWriter hout,
			final String prefix, final String name) {
		hout.println("\tstatic const wchar_t* " + prefix + "_" + toConst(name) + ";");
		out.println("const wchar_t* "+ clsName + "::" + prefix + "_" + toConst(name) + " = L\"" + name + "\";");
	}
	
	private static void printlnHCPP(final String str,
			final PrintWriter out, final PrintWriter hout) {
		hout.println(str);
		out.println(str);
	}
	
	static void writeCPP(final CGAEnvironment env, final String clsName, 
			final String[] args, final byte[] cgb,
			final PrintWriter out, final PrintWriter hout) {
		
		hout.println("class " + clsName + " {");
		hout.println("public:");
		
		// The first style that declares an attribute name gets its constants and setters; later
		// styles skip that name, so no duplicate definitions are emitted.
		Set<String> attributes = new HashSet<String>(); // dedup for attributes across styles 
		
		for (Style s : env.getStyles(true)) {
			// style names
			printlnHCPP("//-- styles", out, hout);
			stringConst(clsName, out, hout, "STYLE", s.getName());
			// setters for attributes
			printlnHCPP("//---- attributes in style " + s.getName(), out, hout);
			for (Definition d : s.getDeclaredAttributes()) {
				// attributes
				if (attributes.add(d.getName())) {
					// Each instance gets its own constant and setter keyed by the return type's
					// char, e.g. char 'f' and name "height" give ATTR_F_HEIGHT; setters share a
					// name and differ only in parameter type, so they form C++ overloads.
					for (DefinitionInstance i : d.getInstances()) {
						stringConst(clsName, out, hout, "ATTR_" + Character.toUpperCase(i.getSignature().getReturnType().getChar()) , d.getName());

						final String vtype = "ATTR_" + Character.toUpperCase(i.getSignature().getReturnType().getChar()) + '_' + toConst(d.getName());

						final String ctype;
						switch (i.getSignature().getReturnType()) {
						case BOOL:
							ctype = "bool";
							break;
						case STR:
							ctype = "const wchar_t*";
							break;
						case FLOAT:
							ctype = "double";
							break;
						default:
							ctype = null;
						}
	
						// Setter names capitalize the first letter and turn '.' into '_', e.g.
						// "roof.height" gives setRoof_height.
						hout.println("\tvoid set" + Character.toUpperCase(d.getName().charAt(0)) + d.getName().substring(1).replace('.', '_') + "(prt::AttributeMapBuilder* am, " + ctype + " value);");

						out.println("void " + clsName + "::set" + Character.toUpperCase(d.getName().charAt(0)) + d.getName().substring(1).replace('.', '_') + "(prt::AttributeMapBuilder* am, " + ctype + " value) {");
						switch (i.getSignature().getReturnType()) {
						case BOOL:
							out.println("\tam->setBool(" + vtype + ", value);");
							break;
						case STR:
							out.println("\tam->setString(" + vtype + ", value);");
							break;
						case FLOAT:
							out.println("\tam->setFloat(" + vtype + ", value);");
							break;
						default: break;
						}
						out.println("}");
					}
				}
			}
			// rules for styles
			printlnHCPP("//---- rules in style " + s.getName(), out, hout);
			for (String rule : s.getDeclaredRules()) {
				// The constant joins style and rule with '$', which toConst turns into '_' while
				// the literal keeps it, e.g. RULE_DEFAULT_LOT = L"Default$Lot".
				stringConst(clsName, out, hout, "RULE", s.getName() + '$' + rule);
			}
		}

		printlnHCPP("//---- CGB code ", out, hout);
		hout.println("\tstatic const size_t CGB_SIZE = " + cgb.length + ";");
		hout.println("\tstatic const uint8_t CGB[];");
		out.print("const uint8_t " + clsName + "::CGB[] = {");
		// Writes 16 bytes per line, each followed by a comma; CGB_SIZE in the header equals this
		// count.
		for (int i = 0; i < cgb.length; i++) {
			if (i % 16 == 0) out.print("\n\t");
			out.print("0x" + TextUtilities.byteToHex(cgb[i]) + ',');
		}
		out.println("\t\n};");
		// Closes the class opened at the start of this method, so nothing may be written to the
		// class body after this.
		hout.println("};");
	}

	/**
	 * Must receive the same class name as begin so the closing comment matches the guard macro;
	 * the source file has no guard to close.
	 */
	static void end(String clsName, PrintWriter out, PrintWriter hout) {
		final String varName = toConst(clsName);
		hout.println("} // namespace cgb");
		out.println("} // namespace cgb");
		hout.println("#endif // " + varName + "_H_");
	}

}
