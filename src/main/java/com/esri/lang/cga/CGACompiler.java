/*
 * Compiles CGA source into an environment. compile lexes and parses the text, then walks the
 * top-level tree to record versions, imports, styles, annotations and definitions. Outside nested
 * imports it then checks every style for unused and undefined items before building vtables.
 * Problems are recorded on the environment rather than thrown: RecognitionExceptions become
 * problems, and other exceptions are only logged. Definitions that overlap a parse error, or come
 * from an import whose style is ignored, are left out.
 */
package com.esri.lang.cga;

import com.esri.cgac.Activator;
import com.esri.cgapp.CGAScanner;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.lang.cga.ast.Call;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.ITypedNode;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Invocation;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.Style;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import java.io.IOException;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.Tree;
import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.rcp.Trace;
import org.corebounce.util.RefUtilities;

public final class CGACompiler
{
	private final static Log log = Activator.getDefault().log;
	
	public static void compile( CGAFunctionEnvironment environment, String source ) throws IOException
	{
		Trace.m( Activator.DBG != null );
		compile( environment, source, false );
	}

	public static void compile( CGAFunctionEnvironment environment, String source, boolean keepProblems ) throws IOException
	{
		// The token count is read before this source is lexed and handed to the new token stream.
		final int numTokens = environment.getNumTokens();

		// Earlier problems are dropped unless keepProblems is set; includeDefinition scans this
		// list, so stale parse errors would otherwise still suppress definitions.
		if ( !keepProblems)
		{
			environment.getProblems().clear();
		}

		final CGALexerWrapper lexer = new CGALexerWrapper( environment, source );
		final CGAParser parser = new CGAParserWrapper( environment, new CGATokenStream( environment, numTokens, lexer ) );

		try
		{
			final Tree tree = (Tree) parser.cga().getTree();
			environment.setTree( tree );
			if ( tree != null )
			{
				if ( CGAParserWrapper.TRACE_TREE != null )
					CGAParserWrapper.TRACE_TREE.println( TreeUtilities.toFullTree( tree ) );

				compileDefinitions( environment, tree );
			}
			
			// The checks run only while the import stack holds fewer than two entries; setVTables
			// runs whenever the walk finishes without an exception.
			if ( environment.importStackSize() < 2 )
				verifyUnused( environment );
			
			environment.setVTables();
		}
		catch ( RecognitionException e )
		{
			environment.problem( environment.getCurrentScopeSource(), e );
		}
		catch ( Exception e )
		{
			compilationError( environment, e );
		}
	}
	
	/**
	 * If looking up the file name throws anything, the warning is logged without a name.
	 */
	public static void compilationError( CGAFunctionEnvironment environment, Throwable e )
	{
		String name = "";
		try
		{
			name = "'" + environment.getCompilationUnit().getFile().getName() + "'";
		}
		catch( Throwable ignore )
		{
		}
		
		log.warning( "Error while compiling " + name, e );
	}

	/**
	 * Recursive dispatch on node type. Type 0 is the list node whose children are the top-level
	 * statements. Every other case handles one statement kind and turns its CGAException into a
	 * problem, so the walk continues with the next sibling.
	 */
	public static void compileDefinitions(CGAFunctionEnvironment environment, Tree tree )
	{
		final int treeType = tree.getType();
		switch ( treeType )
		{
			case CGAParser.EOF: return;
			case 0:
			{
				// collect attributes declared before the first style statement
				for ( Tree child : TreeUtilities.getChildren( tree ) )
				{
					// Only assignments whose left side is an attribute are pre-registered,
					// prefixed with the current scope prefix; the scan stops at the first STYLE
					// node.
					if ( child.getType() == CGAParser.ASSIGN && TreeUtilities.isAttribute( child.getChild( 0 ) ) )
						environment.addPreCompileAttribute( environment.getCurrentScopePrefix() + TreeUtilities.stripText( child.getChild( 0 ) ) );
					else if ( child.getType() == CGAParser.STYLE )
						break;
				}

				// The second pass compiles every child in order, including those pre-registered
				// above.
				for ( Tree child : TreeUtilities.getChildren( tree ) )
				{
					compileDefinitions( environment, child );
				}
			}
			break;

			case CGAParser.VERSION:
			try
			{
				( (ICGAEnvironment)environment ).setVersion( tree );
			}
			catch( CGAException e )
			{
				environment.problem( e );
			}

			break;
			case CGAParser.IMPORT:
			try
			{
				( (ICGAEnvironment)environment ).doImport( tree );
				break;
			}
			catch( CGAException e )
			{
				environment.problem( e );
			}

			break;
			case CGAParser.STYLE:
			try
			{
				environment.setStyle( tree );
			}
			catch( CGAException e )
			{
				environment.problem( e );
			}

			break;
			// The boolean flag tells a function (false) from an operation (true). A skipped
			// definition still clears pending annotations, so they do not attach to the next
			// definition.
			case CGAParser.ASSIGN: // function
			try
			{
				if ( includeDefinition( environment, tree ) )
					environment.addDefinition( new Definition( environment, tree, false ) );
				else
					environment.clearAnnotations();
			}
			catch( CGAException e )
			{
				environment.problem( e );
			}

			break;
			case CGAParser.ARROW: // operation
			try
			{
				if ( includeDefinition( environment, tree ) )
					environment.addDefinition( new Definition( environment, tree, true ) );
				else
					environment.clearAnnotations();
			}
			catch( CGAException e )
			{
				environment.problem( e );
			}
			break;

			case CGAParser.ANNOTATION:
				try
				{
					environment.addAnnotation( tree );
				}
				catch( CGAException e )
				{
					environment.problem( e );
				}

				break;

			// Any other node type is reported as an unexpected token, and the walk goes on.
			default:
				environment.problem( new CGAException.UnexpectedToken( environment, tree ) );

		}
	}

	/**
	 * Returns false when any recorded parse error index falls between the definition's first token
	 * and the next DEFNAME token after its end. For example, with tokens 10 to 20, the next
	 * DEFNAME at 25 and an error at 23, the definition is skipped. Inside an Import, a definition
	 * is kept only if the scope style is named "Default" or the import does not ignore the current
	 * style.
	 */
	private static boolean includeDefinition( CGAFunctionEnvironment environment, Tree tree )
	{
		for( CGAProblem problem: environment.getProblems().getAll( CGAProblem.ERROR ) )
		{
			if  ( problem.getCause() instanceof RecognitionException )
			{
				final int startIndex = tree.getTokenStartIndex();
				int endIndex = TreeUtilities.getTokenEndIndexFull( tree );

				// extend to the next token of type 4
				while( endIndex < environment.getNumTokens() )
				{
					if ( environment.getToken( endIndex ).getType() == CGAParser.DEFNAME )
						break;
					
					endIndex++;
				}

				// With no DEFNAME before the end, the range is open-ended, so any error after the
				// start excludes the definition.
				if ( endIndex >= environment.getNumTokens() )
					endIndex = Integer.MAX_VALUE;
				
				int errorIndex = ((RecognitionException)problem.getCause()).index;
				
				if ( errorIndex >= startIndex && errorIndex <= endIndex )
					return false;
			}
		}

		if ( environment.getCurrentScopeSource() instanceof Import )
		{
			if ( ( "Default".equals( environment.getCurrentScopeStyle().getName() ) ) || !( (Import)environment.getCurrentScopeSource() ).ignoreStyle( environment.getCurrentStyle() ) )
				return true;
			else
				return false;			
		}

		return true;
	}

	/**
	 * Checks styles against the compilation unit's defining file; when the environment is only the
	 * cgalib, no style is checked.
	 */
	private static void verifyUnused( CGAFunctionEnvironment environment ) throws CGAException.TypeMismatch
	{
		final XFile file = environment.getCompilationUnit().getDefiningFile();
		
		if ( !isCGALibOnly( environment ) )
		{
			Style[] styles = environment.getStyles( true );
			
			// styles detected
			for ( Style style : styles )
			{
				verifyUnused( file, environment, style );
			}
		}
	}

	/**
	 * True when getStyles(false) returns exactly one style and a ":cgalib" style can be looked up
	 * by name.
	 */
	public static boolean isCGALibOnly(CGAFunctionEnvironment environment )
	{
		Style[] styles = environment.getStyles( false );
		if ( ( styles.length == 1 ) && environment.getStyle( ":cgalib" ) != null )
			return true;
		else
			return false;
	}

	/**
	 * For each implicit signature that the style does not define with a usable typed instance,
	 * builds source text of the form "attr X$f(a,b) = " followed by the return type's default
	 * text. That text is parsed, added as a synthetic definition and typed. Failures become
	 * problems on the compilation unit. The ":cgalib" style gets no implicits.
	 */
	private static final void createImplicits( CGAFunctionEnvironment environment, Style style )
	{
		if ( ":cgalib".equals( style.getName() ) )
			return;
		
		for ( Signature signature : CGAScanner.IMPLICITS )
		{
			DefinitionInstance<?> di = null;
			
			try
			{
				Definition d = style.getDeclaredDefinition( signature.getName(), signature.getParamCount() );
				if ( d != null )
					di = d.getTypedInstance( environment, signature );
			}
			catch( CGAException e )
			{
			}

			if ( di == null )
			{
				String funcStr = "\r\nattr "+style.getName()+"$"+signature.getName()+"(";
				
				for( int p = 0; p < signature.getParamCount(); p++ )
				{
					if ( p > 0 )
						funcStr += ',';
					
					funcStr += signature.getParamName( p );
				}
				
				funcStr += ") = "+signature.getReturnType().getDefaultValueString();

				try
				{
					Tree t = TreeUtilities.toTree( funcStr );
					Definition d = new Definition( environment, t.getChild( 0 ), false );
					d.setSynthetic();
					environment.addDefinition( d );
					d.getTypedInstance( environment, signature );
				}
				catch( Throwable e )
				{
					environment.getProblems().add( new CGAProblem( environment.getCompilationUnit(), e ) );
				}
			}
		}
	}
	
	/**
	 * Passes run in a fixed order. First this file's functions and all attributes are instantiated
	 * and zero-parameter rules are resolved. Then unused functions, undefined rules, undefined
	 * calls and unused rules are reported. Last, this file's rules are instantiated, implicits are
	 * added and override return types are checked.
	 */
	public static void verifyUnused( XFile file, CGAFunctionEnvironment environment, Style style )
	{
		for ( Definition def : style.getDeclaredDefinitions( Style.M_TYPE, Style.FUNC ) )
		{
			// Definitions declared in this file, and attributes from any file, are handled. One
			// without instances gets a typed instance; otherwise its first instance is announced
			// again, unless it is a forward declaration.
			if (RefUtilities.refEquals(def.getReferringFile(), file ) || def.isAttribute() )
			{
				if (!def.hasInstances())
				{
					DefinitionInstance<?> di = CGAFunctionCompiler.createTypedInstance( environment, def, false );
					if ( di != null )
						environment.handle( di, CGACommon.Event.ADD_NODE );
				}
				else if (!def.isForward())
				{
					environment.handle( def.getFirstInstance(), CGACommon.Event.ADD_NODE );
				}
			}
		}

		for ( Definition def : style.getDeclaredDefinitions( Style.M_TYPE, Style.RULE ) )
		{
			// Each parameterless rule is looked up through a synthetic DEFNAME node; lookup errors
			// become problems against that rule's file.
			if (def.getParamCount() == 0)
			{
				try
				{
					style.getRuleOrShapeOp(  Signature.rule( def.getName() ), new TreeUtilities.Synthetic( def.getTreeNode(), def.getName(), CGAParser.DEFNAME ) );
				}
				catch( Throwable e )
				{
					environment.problem( def.getReferringCGAFile(), e );
				}
			}
		}

		for ( Definition def : style.getDeclaredDefinitions( Style.M_TYPE, Style.FUNC ) )
		{
			// Reported only when local, never instantiated, and the name contains no '='.
			if ( !def.hasInstances() && def.getFirstInstance() == null && def.isLocal() && def.getName().indexOf( '=' ) < 0 )
			{
				{
					environment.problem( def.getReferringCGAFile(), "Unused function:"+def, def.getTreeNode() );
				}
			}
		}

		for ( Invocation invocation : style.getReferences( Style.CLS_Invocation, 0, 0 ) )
		{
			if ( invocation.getFirstReferent() == null )
			{
				environment.problem( invocation.getReferringCGAFile(), "Undefined rule:"+invocation, invocation.getTreeNode() );
			}
			else if ( invocation.getFirstReferent().getBody() == null && !invocation.getFirstReferent().getSignature().getName().endsWith( "." ) )
			{
				boolean builtin = false;
				
				for( Signature signature : ( (ICGAEnvironment)environment ).getBuiltinOperations() )
				{
					if ( signature.equals( invocation.getFirstReferent().getSignature() ))
					{
						builtin = true;
						break;
					}
				}
				
				if ( !builtin )
				{
					environment.problem( invocation.getReferringCGAFile(), "Undefined rule:"+invocation, invocation.getTreeNode() );
				}
			}
		}

		for ( Call call : style.getReferences( Style.CLS_Call, 0, 0 ) )
		{
			if ( call.getFirstReferent() == null )
				environment.problem( new CGAException.NoSuchFunction( call.getReferringCGAFile(), call.getSignature(), call.getTreeNode() ) );
		}

		// This report runs before the next loop instantiates this file's rules, so it reflects
		// only instances created up to this point.
		for ( Definition def : style.getDeclaredDefinitions( Style.M_TYPE, Style.RULE ) )
		{
			if (!def.hasInstances())
			{
				environment.problem( def.getReferringCGAFile(), "Unused rule:"+def, def.getTreeNode() );
			}
		}

		for ( Definition def : style.getDeclaredDefinitions( Style.M_TYPE, Style.RULE ) )
		{
			if (RefUtilities.refEquals(def.getReferringFile(), file ) )
			{
				if (!def.hasInstances())
				{
					DefinitionInstance<?> di = CGAFunctionCompiler.createTypedInstance( environment, def, false );
					if ( di != null )
						environment.handle( di, CGACommon.Event.ADD_NODE );
				}
				else if (!def.isForward())
				{
					environment.handle( def.getFirstInstance(), CGACommon.Event.ADD_NODE );
				}
			}
		}

		createImplicits( environment, style );
		
		// For each overridden definition without instances, a typed instance is created, and its
		// return type is compared with every instance sharing its name and parameter count. Each
		// mismatch adds a TypeMismatch problem.
		for ( Definition overriden : style.getOverrides() )
		{
			if ( overriden.hasInstances() )
				continue;

			DefinitionInstance<?> overridding = CGAFunctionCompiler.createTypedInstance( environment, overriden, false );

			if ( overridding == null )
				continue;

			for ( DefinitionInstance<?> def : style.getDefinitionInstances(overriden.getName(), overriden.getParamCount()) )
			{
				ITypedNode.Type overriddenType = overridding.getSignature().getReturnType();
				ITypedNode.Type definedType    = def.getSignature().getReturnType();
				
				if ( overriddenType != definedType )
					environment.getProblems().add( new CGAProblem( environment.getCompilationUnit(), new CGAException.TypeMismatch( environment, overriddenType, definedType, def.getTreeNode() ) ) );
			}
		}
	}
}
