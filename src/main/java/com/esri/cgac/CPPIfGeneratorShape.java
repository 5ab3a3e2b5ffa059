/*
 * Generates the C++ sources for the built-in shape attribute getters from the methods whose
 * annotations' text contains "ShapeAttr". generate writes three files that must agree: a header
 * with one pure virtual getter per attribute plus key-based lookup declarations, a
 * member-declaration snippet for implementers, and a .cpp holding null-terminated key tables and
 * the lookup bodies. generateStubs separately writes ShapeImplBuiltins.cpp with a body for each
 * getter. Every pass re-walks getDeclaredMethodsOrdered and sorts getters by the C++ return type
 * from toCPPNameSig, so the outputs line up only while those calls yield the same sequence each
 * time.
 */
package com.esri.cgac;

import com.esri.lang.cga.backend.ByteCodeGenerator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * The type given to the constructor goes to CPPIfGenerator, which supplies dir,
 * getDeclaredMethodsOrdered and toCPPNameSig used below.
 */
public class CPPIfGeneratorShape extends CPPIfGenerator {
    public CPPIfGeneratorShape(Class<?> type, File dir) throws ClassNotFoundException {
        super(type, dir);
    }

    /**
     * With attrPrefix empty, every ShapeAttr method passes the prefix filters in all three
     * outputs.
     */
    public void generate() throws FileNotFoundException, ClassNotFoundException
    {
        String typeName     = "Shape";
        String attrPrefix   = "";

        generateBuiltinShapeAttributesHeaderFile();
        generateBuiltinAttributesInterfaceSnippet(typeName, attrPrefix);
        generateBuiltinAttributesCPPFile(typeName, attrPrefix);
    }

    /**
     * Writes only the stub implementation file; generate does not call it, so the two run
     * independently.
     */
    public void generateStubs() throws IOException, ClassNotFoundException  {
        generateBuiltinAttributesEmptyImpl();
    }


    private void generateBuiltinShapeAttributesHeaderFile() throws FileNotFoundException, ClassNotFoundException {
        final String typeName     = "Shape";
        final String attrPrefix   = "";
        final String className    = "Builtin" + typeName + "Attributes";

        // PrintWriter(File) throws FileNotFoundException when prtx/generated does not already
        // exist under dir; nothing here creates it.
        PrintWriter pw = new PrintWriter(new File(dir, "prtx/generated/" + className + ".h"));
        CPPGeneratorUtils.writeHeader(pw);

        pw.println();
        // The include guard is built from typeName, giving BUILTINSHAPEATTRIBUTES_H_ for "Shape".
        pw.println("#ifndef BUILTIN" + typeName.toUpperCase() + "ATTRIBUTES_H_");
        pw.println("#define BUILTIN" + typeName.toUpperCase() + "ATTRIBUTES_H_");
        pw.println();
        pw.println("#include \"prtx/prtx.h\"");
        pw.println("#include \"prtx/BuiltinAttributes.h\"");
        pw.println();
        pw.println("#include <string>");
        pw.println();
        pw.println("#ifdef _MSC_VER");
        pw.println("#\tpragma warning(push)");
        pw.println("#\tpragma warning (disable : 4251 4231 4660)");
        pw.println("#\tifdef PRT_MSG_WARNINGS");
        pw.println("#\t\tpragma message(\"disabled MSVC warnings 4251 4231 4660\")");
        pw.println("#\tendif");
        pw.println("#endif");
        pw.println();
        pw.println();
        pw.println("namespace prtx {");

        pw.println();
        pw.println("/**");
        pw.println("* Interface for direct getters of the @cgaref{cgaindex.html#shapeattributes,CGA Shape Attributes}.");
        pw.println("* @sa Shape");
        pw.println("*/");
        // The emitted class derives from BuiltinAttributesGetters and is abstract, with one pure
        // virtual per attribute from the loop below.
        pw.println("class PRTX_EXPORTS_API " + className + " : public BuiltinAttributesGetters {");
        pw.println("public:");

        for(Method m : getDeclaredMethodsOrdered()) {
            for(Annotation annotation : m.getAnnotations()) {
                // Matching is on the annotation's toString text, so any annotation whose string
                // form contains "ShapeAttr" qualifies, and a method carrying two such annotations
                // is emitted twice.
                if( annotation.toString().contains("ShapeAttr" ) ) {
                    String sig = toCPPNameSig(m,"");
                    // With attrPrefix empty the test is true and no replace happens; a non-empty
                    // prefix would keep only signatures containing it and strip every occurrence.
                    if( attrPrefix.isEmpty() || sig.contains(attrPrefix) ) {
                        if( !attrPrefix.isEmpty())
                            sig = sig.replace(attrPrefix,"");

                        // String getters come from toCPPNameSig as a shared pointer but are
                        // declared here to return const std::wstring&, matching the snippet and
                        // stub outputs.
                        sig = sig.replace("boost::shared_ptr<std::wstring>", "const std::wstring&");
                        pw.println("\tvirtual " + sig + " const = 0;");
                    }
                }
            }
        }

        pw.println();
        // These three lookups are defined in the generated .cpp, where each dispatches a key name
        // to the matching getter.
        pw.println("\tvirtual bool getBuiltinBool(const std::wstring& k, bool& stat) const;");
        pw.println("\tvirtual double getBuiltinFloat(const std::wstring& k, bool& stat) const;");
        pw.println("\tvirtual const std::wstring& getBuiltinString(const std::wstring& k, bool& val) const;");
        pw.println();
        pw.println("protected:");
        // Each accessor exposes one of the static key tables defined in the .cpp; those tables end
        // with a null entry, so callers can iterate until 0.
        pw.println("\tvirtual const wchar_t** getBoolAttrKeys() const { return BOOL_ATTRS; }");
        pw.println("\tvirtual const wchar_t** getFloatAttrKeys() const { return FLOAT_ATTRS; }");
        pw.println("\tvirtual const wchar_t** getStringAttrKeys() const { return STRING_ATTRS; }");
        pw.println();
        pw.println("\tstatic std::vector<std::wstring> mBuiltinKeys;");
        pw.println("\tstatic const wchar_t* BOOL_ATTRS[];");
        pw.println("\tstatic const wchar_t* FLOAT_ATTRS[];");
        pw.println("\tstatic const wchar_t* STRING_ATTRS[];");
        pw.println();
        pw.println("\t" + className + "() {};");
        pw.println("\tvirtual ~" +  className + "() {};");

        pw.println("};");
        pw.println();
        pw.println("}\t// namespace");
        pw.println("#endif ");

        pw.close();
    }



    /**
     * Writes the same getter list as the header but without "= 0", starting with "public:" and
     * with no class wrapper, so the file only compiles when included inside a class body.
     */
    private void generateBuiltinAttributesInterfaceSnippet(String typeName, String attrPrefix) throws FileNotFoundException, ClassNotFoundException {
        String className = "Builtin" + typeName + "Attributes";

        PrintWriter pw = new PrintWriter(new File(dir, "prtx/generated/" + className + "_impl_decl.h"));
        CPPGeneratorUtils.writeHeader(pw);
        pw.println("public:");

        for(Method m : getDeclaredMethodsOrdered()) {
            for(Annotation annotation : m.getAnnotations()) {
                if( annotation.toString().contains("ShapeAttr" ) ) {
                    String sig = toCPPNameSig(m, "");

                    if( attrPrefix.isEmpty() || sig.contains(attrPrefix) ) {
                        if( !attrPrefix.isEmpty())
                            sig = sig.replace(attrPrefix,"");

                        sig = sig.replace("boost::shared_ptr<std::wstring>", "const std::wstring&");

                        pw.println("\tvirtual " + sig + " const;");
                    }
                }
            }
        }

        pw.close();
    }


    /**
     * Emits the static key tables and the three key lookups, each in its own pass filtered by C++
     * return type, so the key order in a table matches the order of if-branches in its lookup.
     */
    private void generateBuiltinAttributesCPPFile(String typeName, String attrPrefix) throws FileNotFoundException, ClassNotFoundException {
        String className = "Builtin" + typeName + "Attributes";
        // The dotted form is matched against CGA attribute names and the underscore form against
        // C++ function names; with the empty prefix used here neither is applied, because the
        // isEmpty check short-circuits first.
        String attrPrefixDot = attrPrefix + ".";
        String attrPrefixUS = attrPrefix + "_";

        // Unlike the two headers this goes under core/prtx/generated, which must already exist.
        PrintWriter pw = new PrintWriter(new File(dir, "core/prtx/generated/" + className + ".cpp"));
        CPPGeneratorUtils.writeHeader(pw);

        pw.println("#include \"prtx/generated/" + className + ".h\"");
        pw.println();
        pw.println("std::vector<std::wstring> prtx::" + className + "::mBuiltinKeys;");
        pw.println();

        pw.println("const wchar_t* prtx::" + className + "::BOOL_ATTRS[] = {");
        for(Method m : getDeclaredMethodsOrdered()) {
            for(Annotation annotation : m.getAnnotations()) {
                if( annotation.toString().contains("ShapeAttr") ) {
                    String sig = toCPPNameSig(m, "");
                    // The C++ return type picks the table: bool here, double for FLOAT_ATTRS and
                    // the shared-pointer string type for STRING_ATTRS; getters of any other type
                    // appear in no table.
                    if( sig.startsWith("bool") ) {

                        String prtName = ByteCodeGenerator.toCGAName(m.toString());
                        // The CGA name is cut by the length of the fixed declaration prefix and by
                        // its last two characters, e.g. "public static native boolean
                        // com.esri.gc.Builtins.foo()" gives "foo"; only the prefix length is used,
                        // so toCGAName's output must begin with exactly that many prefix
                        // characters.
                        String basename = prtName.substring("public static native boolean com.esri.gc.Builtins.".length(), prtName.length() - 2);
                        if( attrPrefix.isEmpty() || basename.contains(attrPrefixDot) ) {
                            if( !attrPrefix.isEmpty() )
                                basename = basename.replace(attrPrefixDot, "");

                            // Each key is a wide string literal with a trailing comma, so the next
                            // entry or the terminator can follow.
                            pw.println("\tL\"" + basename + "\",");
                        }
                    }
                }
            }
        }
        // The null pointer terminates the table; with no bool attributes it is still a valid
        // one-element array.
        pw.println("\t0");
        pw.println("};");
        pw.println();
        pw.println("const wchar_t* prtx::" + className + "::FLOAT_ATTRS[] = {");
        for(Method m : getDeclaredMethodsOrdered()) {
            for(Annotation annotation : m.getAnnotations()) {
                if( annotation.toString().contains("ShapeAttr") ) {
                    String sig = toCPPNameSig(m, "");
                    if( sig.startsWith("double") ) {

                        String prtName = ByteCodeGenerator.toCGAName(m.toString());
                        // The prefix length differs per Java return type name, so the double table
                        // uses its own declaration text.
                        String basename = prtName.substring("public static native double com.esri.gc.Builtins.".length(), prtName.length() - 2);
                        if( attrPrefix.isEmpty() || basename.contains(attrPrefixDot) ) {
                            if( !attrPrefix.isEmpty() )
                                basename = basename.replace(attrPrefixDot, "");

                            pw.println("\tL\"" + basename + "\",");
                        }
                    }
                }
            }
        }
        pw.println("\t0");
        pw.println("};");

        pw.println("const wchar_t* prtx::" + className + "::STRING_ATTRS[] = {");
        for(Method m : getDeclaredMethodsOrdered()) {
            for(Annotation annotation : m.getAnnotations()) {
                if( annotation.toString().contains("ShapeAttr" ) ) {
                    String sig = toCPPNameSig(m, "");
                    if( sig.startsWith("boost::shared_ptr<std::wstring>") ) {
                        String prtName = ByteCodeGenerator.toCGAName(m.toString());

                        String basename = prtName.substring("public static native java.lang.String com.esri.gc.Builtins.".length(), prtName.length() - 2);
                        if( attrPrefix.isEmpty() || basename.contains(attrPrefixDot) ) {
                            if( !attrPrefix.isEmpty() )
                                basename = basename.replace(attrPrefixDot, "");

                            pw.println("\tL\"" + basename + "\",");
                        }
                    }
                }
            }
        }
        pw.println("\t0");
        pw.println("};");
        pw.println();

        // Generates a chain of exact string compares, one per bool attribute; the first match sets
        // found and returns that getter's value, so keys are tried in table order.
        pw.println("bool prtx::" + className + "::getBuiltinBool(const std::wstring& k, bool& found) const {");

        for(Method m : getDeclaredMethodsOrdered()) {
            for(Annotation annotation : m.getAnnotations()) {
                if( annotation.toString().contains("ShapeAttr" ) ) {
                    String sig = toCPPNameSig(m, "");
                    if( sig.startsWith("bool") ) {

                        String prtName = ByteCodeGenerator.toCGAName(m.toString());
                        String basename = prtName.substring("public static native boolean com.esri.gc.Builtins.".length(), prtName.length() - 2);
                        // funcname is the signature with the return type and its following space
                        // removed, the expression emitted after return.
                        String funcname = sig.substring("bool ".length(), sig.length() );

                        if( attrPrefix.isEmpty() || basename.contains(attrPrefixDot) ) {
                            if( !attrPrefix.isEmpty() ) {
                                basename = basename.replace(attrPrefixDot, "");
                                funcname = funcname.replace(attrPrefixUS, "");
                            }

                            pw.println("\tif(k.compare(L\"" + basename + "\") == 0) { found = true; return " + funcname + "; }");
                        }
                    }
                }
            }
        }

        // A key that matches no branch reports found = false with a neutral false value.
        pw.println("\tfound = false;");
        pw.println("\treturn false;");
        pw.println("}");

        pw.println("double prtx::" + className + "::getBuiltinFloat(const std::wstring& k, bool& found) const {");

        for(Method m : getDeclaredMethodsOrdered()) {
            for(Annotation annotation : m.getAnnotations()) {
                if( annotation.toString().contains("ShapeAttr" ) ) {
                    String sig = toCPPNameSig(m, "");
                    if( sig.startsWith("double") ) {

                        String prtName = ByteCodeGenerator.toCGAName(m.toString());
                        String basename = prtName.substring("public static native double com.esri.gc.Builtins.".length(), prtName.length() - 2);
                        String funcname = sig.substring("double ".length(), sig.length() );

                        if( attrPrefix.isEmpty() || basename.contains(attrPrefixDot) ) {
                            if( !attrPrefix.isEmpty() ) {
                                basename = basename.replace(attrPrefixDot, "");
                                funcname = funcname.replace(attrPrefixUS, "");
                            }

                            pw.println("\tif(k.compare(L\"" + basename + "\") == 0) { found = true; return " + funcname + "; }");
                        }
                    }
                }
            }
        }

        pw.println("\tfound = false;");
        pw.println("\treturn 0.0;");
        pw.println("}");

        pw.println("const std::wstring& prtx::" + className + "::getBuiltinString(const std::wstring& k, bool& found) const {");

        for(Method m : getDeclaredMethodsOrdered()) {
            for(Annotation annotation : m.getAnnotations()) {
                if( annotation.toString().contains("ShapeAttr" ) ) {
                    String sig = toCPPNameSig(m, "");
                    if( sig.startsWith("boost::shared_ptr<std::wstring>") ) {
                        String prtName = ByteCodeGenerator.toCGAName(m.toString());

                        String basename = prtName.substring("public static native java.lang.String com.esri.gc.Builtins.".length(), prtName.length() - 2);
                        // This strips the shared-pointer type from the unreplaced sig, so the cut
                        // length is that type name plus one space.
                        String funcname = sig.substring("boost::shared_ptr<std::wstring> ".length(), sig.length() );

                        if( attrPrefix.isEmpty() || basename.contains(attrPrefixDot) ) {
                            if( !attrPrefix.isEmpty() ) {
                                basename = basename.replace(attrPrefixDot, "");
                                funcname = funcname.replace(attrPrefixUS, "");
                            }

                            pw.println("\tif(k.compare(L\"" + basename + "\") == 0) { found = true; return " + funcname + "; }");
                        }
                    }
                }
            }
        }

        pw.println("\tfound = false;");
        // A function-local static empty string gives the not-found path a reference that stays
        // valid after return, as the const std::wstring& return type requires.
        pw.println("\tstatic std::wstring nix;");
        pw.println("\treturn nix;");
        pw.println("}");

        pw.close();
    }


    /**
     * Writes a definition for every ShapeAttr getter: those whose signature contains "material_"
     * delegate to CoreMatAccess on the shape's material, all others throw when called.
     */
    private void generateBuiltinAttributesEmptyImpl() throws FileNotFoundException, ClassNotFoundException {
        final String typeName     = "Shape";
        final String getMethodStub = "material_";

        // Goes straight into dir, not into a generated subfolder.
        PrintWriter pw = new PrintWriter(new File(dir, typeName + "ImplBuiltins.cpp" ));
        CPPGeneratorUtils.writeHeader(pw);

        pw.println("#include \"core/prtx/" + typeName + "Impl.h\"");
        pw.println("#include \"core/spu/generated/CoreMatAccess.h\"");

        pw.println("namespace impl {");
        pw.println();

        for(Method m : getDeclaredMethodsOrdered()) {
            for(Annotation annotation : m.getAnnotations()) {
                if( annotation.toString().contains("ShapeAttr" ) ) {
                    // The second argument is the ShapeImpl:: qualifier, which out-of-class
                    // definitions emitted into namespace impl need.
                    String sig = toCPPNameSig(m, typeName + "Impl::");
                    sig = sig.replace("boost::shared_ptr<std::wstring>", "const std::wstring&");

                    // The test searches the whole qualified signature, so "material_" anywhere in
                    // it routes the getter to CoreMatAccess.
                    if( !sig.contains(getMethodStub) ) {
                        pw.println(sig + " const {");
                        pw.println("\tthrow(util::RuntimeErrorST(\"not implemented yet.\"));");
                        pw.println("}");
                    }
                    else {
                        // The CoreMatAccess function name is the text after "material_" minus the
                        // final two characters; for "double ShapeImpl::material_opacity()" that is
                        // "opacity".
                        String suffixType = sig.substring( sig.indexOf(getMethodStub) + getMethodStub.length(), sig.length() -2 );

                        pw.println(sig + " const {");
                        pw.println("\treturn CoreMatAccess::" + suffixType + "(mCoreShape->getMaterial());");
                        pw.println("}");
                    }
                }
            }
        }

        pw.println();
        pw.println("}");

        pw.close();
    }
}
