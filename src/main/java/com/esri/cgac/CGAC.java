/*
 * Static front end to the CGA compiler. It compiles rule source text in a CGAEnvironment, prints
 * every problem found, and, when there are no errors, has the byte-code backend write the class
 * into the caller's buffer. The bundled rule library is read once from the plugin and cached, and
 * it is compiled into an environment before the first source compiled there.
 */
package com.esri.cgac;

import com.esri.lang.cga.CGACompiler;
import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionCompiler;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.CGAProblem;
import com.esri.lang.cga.CGAProblems;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.backend.ByteCodeBackend;
import com.esri.lang.cga.backend.CompilerOptions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.corebounce.bytecode.ClassInfo;
import org.corebounce.io.IOUtilities;
import org.corebounce.io.XFile;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Version;

public class CGAC {

    /**
     * Library text, loaded on the first getCGALib call and then reused for the rest of the
     * process.
     */
    private static String CGA_LIB;
    
    /**
     * Reads the file and compiles it with all optimizations, using a class name derived from the
     * file.
     */
    public static ClassInfo compile(CGAEnvironment environment, String cgaLib, XFile f, ByteArrayOutputStream baos, PrintStream trustedOut) throws IOException, CGAException {
        return compile(environment, new CompilerOptions(f.getAbsolutePath(), ByteCodeBackend.cleanForClassName(f), CompilerOptions.OPT_FULL), cgaLib, new String(f.readFully()), baos, trustedOut);
    }
    
    public static ClassInfo compile(CGAEnvironment environment, CompilerOptions compilerOptions, String cgaLib, String cga, ByteArrayOutputStream baos, PrintStream trustedOut) throws IOException, CGAException {
        trustedOut.println( "compiling: '" + compilerOptions.getSourcePath() + "'" );

        // compile the CGA library once per environment
        if (environment.getStyle(":cgalib") == null) {
            // The synthetic ":cgalib" style also marks that the library is already in this
            // environment. Token state is cleared after it, before the user source is compiled.
            environment.setStyle( Style.createSyntheticStyle(":cgalib") );
            CGACompiler.compile(environment, cgaLib);
            environment.clearTokens();
        }

        environment.setStyle( Style.createSyntheticStyle("Default") );
        CGACompiler.compile(environment, cga, true);
        
        CGAProblems problems = environment.getProblems();
        // Problems are printed before code generation, so a CGAException from the backend is
        // recorded in the environment but not printed by this call.
        dumpProblems( compilerOptions.getSourcePath(), problems, trustedOut );
        
        try {
            if( problems.has( CGAProblem.ERROR ) ) {
                // With errors, nothing is written to the buffer and the caller gets null.
                return null;
            }

            return ((ByteCodeBackend) environment.backendInfo).generateClass(environment, compilerOptions, new DataOutputStream(baos));
        }
        catch (CGAException ex) {
            environment.problem( ex );
            return null;
        }
    }

    /**
     * Skips parsing: it expects an environment that is already compiled, and it uses the given
     * backend rather than the environment's own.
     */
    public static ClassInfo generateCode(CGAFunctionEnvironment environment, ByteCodeBackend backend, CompilerOptions compilerOptions, ByteArrayOutputStream baos, PrintStream trustedOut) throws IOException, CGAException {
        trustedOut.println( "compiling: '" + compilerOptions.getSourcePath() + "'" );

        CGAProblems problems = environment.getProblems();
        dumpProblems( compilerOptions.getSourcePath(), problems, trustedOut );
        
        try {
            if( problems.has( CGAProblem.ERROR ) ) {
                return null;
            }

            return backend.generateClass(environment, compilerOptions, new DataOutputStream(baos));
        }
        catch (CGAException ex) {
            environment.problem( ex );
            return null;
        }
    }

    /**
     * Compiles a single rule in a function environment. Unlike the other methods, it prints no
     * "compiling" line and lets backend CGAExceptions propagate.
     */
    public static ClassInfo compile(CGAFunctionEnvironment environment, CompilerOptions compilerOptions, String cgaRule, ByteArrayOutputStream baos, boolean assignable, PrintStream trustedOut) throws IOException, CGAException {
        environment.setStyle( Style.createSyntheticStyle("Default") );

        CGAFunctionCompiler.compile(environment, cgaRule, assignable);
        
        CGAProblems problems = environment.getProblems();
        dumpProblems( compilerOptions.getSourcePath(), problems, trustedOut );
        
        if(!problems.has( CGAProblem.ERROR )) {
            return ((ByteCodeBackend) environment.backendInfo).generateClass(environment, compilerOptions, new DataOutputStream(baos));
        }
        return null;
    }

    private static void dumpProblems(String sourcePath, CGAProblems problems, PrintStream trustedOut) {
        for( CGAProblem p : problems.getAll(CGAProblem.ALL) ) {
            // Prints the defining file when the problem's source has one, otherwise the path being
            // compiled.
            if (p.getSource().getDefiningFile() == null)
                trustedOut.println( sourcePath + ":" + p + " - " + p.getLevel() );
            else
                trustedOut.println( p.getSource().getDefiningFile().getAbsolutePath() + ":" + p + " - " + p.getLevel() );
        }
    }

    public static String getCGALib() throws IOException {
        if( null == CGA_LIB ) {
            // Needs the bundle started, since it reads through Activator.getDefault().getBundle().
            CGA_LIB = new String( IOUtilities.readFully( FileLocator.openStream( Activator.getDefault().getBundle(), new Path( "/rules/_ce_.cga" ), true ) ) );
        }
        return CGA_LIB;
    }
    
    public static Version getCGACVersion() {
        return Activator.getDefault().getBundle().getVersion();
    }
}
