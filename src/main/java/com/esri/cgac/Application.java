/*
 * Runs the CGA compiler as an Eclipse application. start parses the arguments in order, picks a
 * project resolver, and hands file lists to compileFiles. compileFiles compiles each .cga source
 * into per-file .cgb output, one combined .cpp and .h pair, or an .rpk archive. In archive mode it
 * also copies other project files into a temporary folder, writes a resolve map there with
 * writeResolveMap, and packs the folder. Some flags instead run a code generator or patcher and
 * return at once. Any failure prints the usage text and returns EXIT_ERR.
 */
package com.esri.cgac;

import com.esri.gc.Builtins;
import com.esri.lang.cga.CGAEnvironment;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFileResolver;
import com.esri.lang.cga.CGAProblem;
import com.esri.lang.cga.CGAProblems;
import com.esri.lang.cga.backend.ByteCodeBackend;
import com.esri.lang.cga.backend.CompilerOptions;
import com.procedural.cityengine.version.CEFolder;
import com.procedural.cityengine.version.CGAVersion;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.io.IOUtilities;
import org.corebounce.io.XFile;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.UUIDGen;
import org.corebounce.util.UXML;
import org.corebounce.zip7.ArchiveDatabase;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.service.datalocation.Location;

public class Application implements IApplication {

    /**
     * Key under which the launcher's argument map carries the workspace-to-project map that is
     * passed to every CGAFileResolver.
     */
    public static final String WS_PRJ_MAP = "com.esri.cgac.wsprjmap"; 

    /**
     * Any failure ends with this non-zero code, so callers and scripts can tell it from a normal
     * exit.
     */
    private static final Integer EXIT_ERR = 1; 

    @SuppressWarnings("unchecked")
    @Override
    public Object start(IApplicationContext context) throws Exception {
        // provide an in-memory instance location if none is set
        Location location = Platform.getInstanceLocation(); 
        if( !location.isSet() )
        {
            // The handler's openConnection yields null, so this URL only marks the instance
            // location as set.
            URL url = new URL( "cgacmemfs", null, 0, "", new URLStreamHandler() {
                protected URLConnection openConnection(URL u) throws IOException {
                    return null; } } ); 
            location.set(url, false); 
        }
        
        // The loop below walks these in order, and each flag that takes a value consumes the next
        // entry.
        String[] cmdArgs = (String[]) context.getArguments().get("application.args");

        Map<String, File> wsPrjMap = (Map<String, File>) context.getArguments().get(WS_PRJ_MAP);
        
        List<XFile> inputs = new ArrayList<XFile>();
        XFile        outFile       = null;
        // Starts as the library bundled with the plugin; -cgalib replaces it with the contents of
        // the given file.
        String        cgaLib        = CGAC.getCGALib();
        Class        builtins      = Builtins.class;
        // copyOf gives a mutable set of its own, so the flags never alter the shared OPT_FULL.
        // -Ono clears the set and later -O flags add to it, so order matters: for example, '-Ono
        // -Oin' leaves only INLINE.
        EnumSet<CompilerOptions.Option> opts = EnumSet.copyOf( CompilerOptions.OPT_FULL ); // optimization on by default
        CGAFileResolver resolver = null;
        
        int compiled = 0;
        
        try {   
            for( int i = 0 ; i < cmdArgs.length ; i++ ) {
                // The informational flags print and return immediately, ignoring any later
                // arguments.
                if(      "--version".equals(cmdArgs[ i ])         ||
                         "-v".equals(cmdArgs[ i ])) {
                    System.out.println( version() );
                    return IApplication.EXIT_OK; 
                }
                else if( "--help".equals( cmdArgs[ i ] ) ) {
                    System.out.println( usage() );
                    return IApplication.EXIT_OK;
                }
                else if( "-out".equals( cmdArgs[ i ] ) ) {
                    // Throws IllegalArgumentException when the flag is the last argument, and the
                    // catch below turns that into the usage text.
                    ensureArgCount( cmdArgs, i, 1 );
                    outFile = XFile.get( cmdArgs[ ++i ] );
                }
                else if( "-cgalib".equals( cmdArgs[ i ] ) ) {
                    ensureArgCount( cmdArgs, i, 1 );
                    cgaLib = new String( IOUtilities.readFully( new File( cmdArgs[ ++i ] ) ) );
                }
                else if( "-cppif".equals( cmdArgs[ i ] ) ) {
                    ensureArgCount( cmdArgs, i, 1 );
                    // Only the first generator advances i; the other two reuse the same path
                    // argument.
                    new CPPIfGeneratorGrammarCore ( builtins, new File( cmdArgs[ ++i ] ) ).generate();
                    new CPPIfGeneratorShape ( builtins, new File( cmdArgs[ i ] ) ).generate();
                    new CPPIfGeneratorMaterial ( builtins, new File( cmdArgs[ i ] ) ).generate();
                    return IApplication.EXIT_OK;
                }
                else if( "-cppstubs".equals( cmdArgs[ i ] ) ) {
                    ensureArgCount( cmdArgs, i, 1 );
                    new CPPIfGeneratorGrammarCore ( builtins, new File( cmdArgs[ ++i ] ) ).generateStubs();
                    new CPPIfGeneratorShape ( builtins, new File( cmdArgs[ i ] ) ).generateStubs();
                    return IApplication.EXIT_OK;
                }
                else if( "-jpatch".equals( cmdArgs[ i ] ) ) {
                    ensureArgCount( cmdArgs, i, 1 );
                    // Uses the -out value parsed so far, so -out must come before -jpatch or
                    // outFile is still null here.
                    new JPatcher ( XFile.get( cmdArgs[ ++i ] ), outFile ).generate();
                    return IApplication.EXIT_OK;
                }
                else if( "-prj".equals( cmdArgs[ i ] ) ) {
                    ensureArgCount( cmdArgs, i, 1 );
                    // Explicit project folder; without it the resolver is derived from the inputs
                    // after the loop.
                    resolver = new CGAFileResolver(wsPrjMap, XFile.get( cmdArgs[ ++i ] ) );
                }
                else if( "-Oca".equals( cmdArgs[ i ] ) ) {
                    opts.add( CompilerOptions.Option.CACHE_ATTRS );
                }
                else if( "-Ondc".equals( cmdArgs[ i ] ) ) {
                    opts.add( CompilerOptions.Option.NO_DEAD_CODE );
                }
                else if( "-Oin".equals( cmdArgs[ i ] ) ) {
                    opts.add( CompilerOptions.Option.INLINE );
                }
                else if( "-Oall".equals( cmdArgs[ i ] ) ) {
                    opts.addAll( CompilerOptions.OPT_FULL );
                }
                else if( "-Ono".equals( cmdArgs[ i ] ) ) {
                    opts.clear();
                }
                else {
                    try { 
                        // Any other argument is an input. A path that cannot be canonicalized is
                        // reported as not found under its original text.
                        inputs.add( XFile.get( new File( cmdArgs[ i ] ).getCanonicalFile() ) );
                    }
                    catch( Throwable th ) {
                        throw new FileNotFoundException( cmdArgs[ i ] );
                    }
                }
            }
        
            if( inputs.isEmpty() ) {
                printUsage( cmdArgs, "No input files", System.out );
                return EXIT_ERR;
            }
            
            // Default project: a lone directory input is itself the project. Otherwise the nearest
            // ancestor of the first input named CEFolder.RULES is used, and its parent becomes the
            // project. For example, for P/R/a.cga where R has that name, the project is P.
            if( null == resolver ) {
                if( 1 == inputs.size() && inputs.get( 0 ).isDirectory() ) {
                    resolver = new CGAFileResolver(wsPrjMap, inputs.get( 0 ) );
                }
                else {
                    XFile rulesFolder = findRulesFolder( inputs.get( 0 ) );
                    if( null == rulesFolder ) {
                        throw new FileNotFoundException(inputs.get( 0 ).getAbsolutePath() );
                    }
                    resolver = new CGAFileResolver(wsPrjMap, rulesFolder.getParentFile() );
                }
            }
            
            // Without an .rpk target each input is compiled on its own, with directories expanded
            // recursively. A negative count, meaning compile errors, stops at once with EXIT_ERR.
            if( !isRPK( outFile ) ) {
                for( XFile input : inputs ) {
                    int compiledPart = compileFiles(resolver, cmdArgs, input.isDirectory() ? collectFiles( input.listFiles(), new ArrayList<XFile>() ) : Collections.singleton( input ), input, outFile, cgaLib, builtins, opts);
                    if( compiledPart < 0 ) {
                        return EXIT_ERR;
                    }
                    compiled += compiledPart;
                }
            }
            else {
                // All inputs go into one archive, and the first input serves as the root for
                // relative paths.
                compiled += compileFiles(resolver, cmdArgs, collectFiles( inputs.toArray( new XFile[ inputs.size() ] ), new ArrayList<XFile>() ), inputs.get( 0 ), outFile, cgaLib, builtins, opts);
            }
            
            // Success needs at least one compiled .cga file; copying only non-CGA files still ends
            // in failure.
            if( compiled > 0 ) {
                return IApplication.EXIT_OK;
            }
            else {
                printUsage( cmdArgs, "No CGA files", System.out );
                return EXIT_ERR;
            }
        }
        catch( IllegalArgumentException ex ) {
            // Every error path ends in EXIT_ERR after the usage text; only unexpected errors also
            // print a stack trace.
            printUsage( cmdArgs, "Illegal argument (" + ex.getMessage() + ")", System.out );
        }
        catch( FileNotFoundException ex ) {
            printUsage( cmdArgs, "File not found: " + ex.getMessage(), System.out );
        }
        catch( Throwable th ) {
            printUsage( cmdArgs, "General Error", System.out );
            th.printStackTrace( System.out );
        }
        
        return EXIT_ERR;
    }
    
    /**
     * Recursively adds regular files under the given entries to collected and returns that same
     * list. Directories named .svn are skipped at any depth.
     */
    List<XFile> collectFiles( XFile[] dir, List<XFile> collected ) {
        for( XFile file : dir ) {
            if( file.isDirectory() && !file.getName().equals( ".svn" ) ) {
                collectFiles( file.listFiles(), collected );
            }
            else if( file.isFile() ) {
                collected.add( file );
            }
        }
        return collected;
    }
    
    /**
     * True for a path ending in .rpk that does not exist yet or is a regular file, so an existing
     * directory with that name never counts. isCGA and isCPP apply the same test to their
     * extensions.
     */
    private static boolean isRPK( XFile file ) {
        return null != file && file.getName().endsWith( ".rpk" ) && (!file.exists() || file.isFile());
    }
    
    private static boolean isCGA( XFile file ) {
        return null != file && file.getName().endsWith( ".cga" ) && (!file.exists() || file.isFile());
    }
    
    private static boolean isCPP( XFile file ) {
        return null != file && file.getName().endsWith(".cpp") && (!file.exists() || file.isFile());
    }
    
    /**
     * Compiles the .cga files among files and returns how many were compiled, or -1 if any of them
     * reported an error. out chooses the mode: an .rpk path builds an archive, a .cpp path builds
     * one C++ source and header, any other path is a folder for .cgb files, and null puts the
     * output beside the sources.
     */
    private static int compileFiles(
        CGAFileResolver resolver,
        String[] cmdArgs, 
        Collection<XFile> files, 
        XFile         inputRoot,
        XFile         out, 
        String         cgaLib, 
        Class<?>         builtins,
        EnumSet<CompilerOptions.Option>
                     opts ) throws IOException, CGAException.IOError, FileNotFoundException, CGAException, URISyntaxException {
        int compiled = 0;
        boolean isOutCPP = isCPP( out );
        XFile outFile = out;
        // Maps archive-relative paths to themselves; it is filled only in RPK mode and written
        // into the archive as .resolvemap.xml.
        Map<String, String> resolveMap = new HashMap<String, String>();
        
        PrintWriter cppStream = null;
        PrintWriter headerStream = null;
        String cppFileName = null;
        // The header is created next to the .cpp with the same base name, so out/x.cpp gives
        // out/x.h. begin, one writeCPP per source and end must run in that order on both streams.
        if(isOutCPP) {
        	cppStream = new PrintWriter(XFile.getFile(outFile));
        	String qualifiedCGAName = TextUtilities.getFileNameWithoutExtension(outFile.getName());
        	cppFileName = qualifiedCGAName;
            File headerFile = new File(XFile.getFile(outFile.getParentFile()), cppFileName + ".h");
        	headerStream = new PrintWriter(headerFile);
        	CGB2CPP.begin(qualifiedCGAName, cmdArgs, cppStream, headerStream);
        }
        
        int toCutLen = 0;
        XFile tmpFile = null;
        
        boolean isRPK = isRPK( outFile );
        if( isRPK ) {
            // toCutLen is the length of the root path, which is stripped from each absolute path
            // to get its place inside the archive.
            if( inputRoot.isDirectory() ) {
                toCutLen = inputRoot.getAbsolutePath().length();
            } else {
                XFile prj = resolver.getProject();
                toCutLen = prj.getAbsolutePath().length();
                // A non-directory input packs the whole project: every project file outside the
                // CEFolder.RULES folder is added. The HashSet also keeps the given files and drops
                // duplicates.
                files = collectFiles( prj, XFile.get( prj, CEFolder.RULES.toString() ) , new HashSet<XFile>( files ) );
            }
            // Staging folder under the system temp directory, with a fresh UUID name for each
            // call.
            tmpFile = XFile.get( XFile.get( IOUtilities.getTempDir() ), UUIDGen.newUUID().toString() );
        }
        
        CGAProblems problems  = new CGAProblems();
        for( XFile file : files ) {
            if( !file.isFile() ) continue;

            if(out == null) {
                out = file.getParentFile();
            }

            // in RPK mode, mirror each file's relative location inside the temp folder.
            if( isRPK ) {
                // For example, root /w/p and file /w/p/assets/a.obj leave "/assets", so the file
                // is staged in tmp/assets.
                out = XFile.get( tmpFile, file.getParentFile().getAbsolutePath().substring( toCutLen ) );
            }
            
            // A .cpp target is a single file, so no folders are created for it.
            if( isOutCPP == false ) out.mkdirs();
            if( isCGA( file ) ) {
                String cga = new String( file.readFully() );
                ByteCodeBackend backend     = ByteCodeBackend.getBackend( builtins );
                CGAEnvironment  environment = new CGAEnvironment( resolver, backend, file );

                String qualifiedCGAName = ByteCodeBackend.cleanForClassName( file );
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Output goes to an in-memory buffer first; it stays empty when the source has
                // errors, so no .cgb is written for that source.
                CGAC.compile( environment, new CompilerOptions(file.getAbsolutePath(), qualifiedCGAName, opts), cgaLib, cga, bytes, System.out );
                
                if(isOutCPP) {
                	CGB2CPP.writeCPP(environment, qualifiedCGAName, cmdArgs, bytes.toByteArray(), cppStream, headerStream);
                } else if(bytes.size() > 0) {
                	// The .cgb is named after the source, so a.cga gives a.cgb in the output
                	// folder.
                	OutputStream out2 = new BufferedOutputStream( XFile.get( out, TextUtilities.getFileNameWithoutExtension( file.getName() ) + ".cgb" ).getOutputStream() );
                	out2.write( bytes.toByteArray() );
                	out2.close();
                }

                // Counted even when errors were reported; errors are gathered separately and turn
                // the result into -1 at the end.
                compiled++;

                for( CGAProblem problem : environment.getProblems().getAll( CGAProblem.ERROR ) ) {
                    problems.add( problem );
                }
            }
            else if( isRPK ){
                // .cej files are left out of the archive; every other non-CGA file is copied into
                // its mirrored staging folder.
                if( TextUtilities.hasFileExtension( file.getName(), "cej" ) ) continue;

                System.out.println( "copying: '" + file + "'" );
                IOUtilities.copy( XFile.getFile( file ), XFile.getFile( out ) );
            }

            if( isRPK ) {
                // The extra +1 drops the separator after the root. Each file is entered both under
                // its relative path and prefixed with the name of the root it is relative to.
                String key = file.getAbsolutePath().replace('\\', '/').substring( toCutLen + 1 );
                // For example, root /w/p and file /w/p/assets/a.obj give the key assets/a.obj and
                // the alias /p/assets/a.obj, both mapping to assets/a.obj.
                resolveMap.put( key, key);
                resolveMap.put( '/' + (inputRoot.isDirectory() ? inputRoot : resolver.getProject()).getName() + '/' + key, key );
            }
        }
        
        if( isRPK ) {
            assert tmpFile != null;

            // The map file is written into the staging folder before packing, so it ends up inside
            // the archive.
            writeResolveMap( tmpFile, resolveMap );
            System.out.println( "creating: '" + outFile + "'" );
            // The anonymous monitor prints each subtask name followed by the running total of work
            // against the announced total, for example " 3/10".
            IOUtilities.save7ZipFile( new NullProgressMonitor() {
                    private int totalWork;
                    private int currWork ;

                    public void beginTask( String name, int totalWork ) {
                        this.totalWork = totalWork;
                    }

                    public void subTask( String name ) {
                        System.out.print( name );
                        System.out.flush();
                    }
            
                    public void worked( int work ) {
                        currWork += work;
                        System.out.println( " " + currWork + "/" + totalWork );
                    }

                }, XFile.getFile( outFile ), XFile.getFile( tmpFile ), ArchiveDatabase.Compress.UNCOMPRESSED, new File[] { XFile.getFile( tmpFile ) } );
            
            tmpFile.delete();
        }
        
        // close CPP file
        if(cppStream != null && headerStream != null) {
        	CGB2CPP.end(cppFileName, cppStream, headerStream);
        	cppStream.close();
        	headerStream.close();
        }
        
        // An error from any file in this call makes the whole call return -1, even if other files
        // compiled.
        if( !problems.getAll( CGAProblem.ERROR ).isEmpty() ) {
            return -1;
        }
        
        return compiled;
    }

    /**
     * Recursive file gatherer for project packing. The dontCollect directory and everything under
     * it are skipped, and the set drops duplicates.
     */
    private static Collection<XFile> collectFiles( XFile dir, XFile dontCollect, Set<XFile> collected ) {
        if( !dir.equals( dontCollect ) ) {
            for( XFile file : dir.listFiles() ) {
                if( file.isDirectory() ) {
                    collectFiles( file, dontCollect, collected );
                }
                else if( file.isFile() ) {
                    collected.add( file );
                }
            }
        }
        return collected;
    }
    
    private static void ensureArgCount( String[] args, int i, int count ) {
        // Requires count more arguments after index i. For example, with 3 arguments and i = 2, a
        // flag needing one value throws.
        if( i >= args.length - count ) {
            throw new IllegalArgumentException();
        }
    }
    
    private static void printUsage( String[] cmdArgs, String reason, PrintStream stream ) {
        // Echoes the full command line before the reason.
        stream.println("cgac " + TextUtilities.toString("", " ", "", cmdArgs) );
        stream.println( reason + "\n" + usage() );
    }

    private static String version() {
        // Reads the bundle version, so the activator must have been started.
        return "CGA compiler version " + 
                       Activator.getDefault().getBundle().getVersion().toString()   + "\n" +
               "Supported CGA versions: "    + 
                       TextUtilities.toString( "", ", ", "", CGAVersion.CGA_VERSIONS[ 0 ], 0 ) + "\n" +
               "Copyright 2008-2014 Sample Vendor Ltd. All rights reserved.";
    }

    private static String usage() {
        return "cgac --help\n" +
               "cgac --version\n" +
               "cgac [-out <outDir|out.rpk|out.cpp>] [-cgalib <cgaLib>] [-prj <projectDir>] [-Oca] [-Ondc] [-Oin] [-Oall] [-Ono] <cgaFiles...>\n" +
               "\t-Oca\tCache attributes\n" +
               "\t-Ondc\tEliminate dead code\n" +
               "\t-Oin\tInline code\n" +
               "\t-Oall\tEnable all optimizations (default)\n" +
               "\t-Ono\tDisable all optimizations\n";
    }

    @Override
    public void stop() {
    }
    
    /**
     * Writes each map entry as an XML entry element, passing key and value through
     * UXML.trans.getNative, into .resolvemap.xml inside dir as UTF-8. Entry order follows HashMap
     * iteration, so it is not fixed.
     */
    public static void writeResolveMap( XFile dir, Map<String, String> resolveMap ) throws IOException, URISyntaxException {
        StringWriter writer = new StringWriter();
        writer.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
        writer.append( "<resolvemap>\n" );
        
        for( Map.Entry<String, String> entry : resolveMap.entrySet() ) {
            writer.append( "  <entry key=\"" + UXML.trans.getNative( entry.getKey() ) + "\" value=\"" + UXML.trans.getNative( entry.getValue() ) + "\" />\n" );
        }
        writer.append( "</resolvemap>\n" );
    
        OutputStream outputStream = XFile.get( dir, ".resolvemap.xml" ).getOutputStream();
        outputStream.write( writer.toString().getBytes("UTF-8") );
        outputStream.close();
    }
    
    /**
     * Walks up from file through its parents and returns the first one, the file itself included,
     * whose name equals CEFolder.RULES. Returns null after passing the file system root.
     */
    public static XFile findRulesFolder( XFile file ) {
        if( null == file )
            return null;
        if( CEFolder.RULES.toString().equals( file.getName() ) )
            return file;
        return findRulesFolder( file.getParentFile() );
    }
}
