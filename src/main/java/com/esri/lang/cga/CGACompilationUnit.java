package com.esri.lang.cga;

import com.esri.lang.cga.ast.StrLiteral;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import org.corebounce.io.XFile;

/**
 * A compilation unit is a reference to a CGA file, backed by its build state.
 */
public final class CGACompilationUnit extends CGAFileReference
{
	/**
	 * The import node and the literal are made up, so this unit has no real tree position. The
	 * file comes from the build state through getFirstReferent.
	 */
	public CGACompilationUnit( CGAFunctionEnvironment environment, ICGABuildState cgaBuildState )
	{
		// synthetic "import" node with an empty string literal
		super( environment, cgaBuildState, new TreeUtilities.Synthetic( null, "import", CGAParser.IMPORT ), new StrLiteral( environment, new TreeUtilities.Synthetic( null, "", CGAParser.ID ) ), null );
	}

	public XFile getFile()
	{
		return getFirstReferent().getFile();
	}

	@Override
	public String toString()
	{
		return getFile().toString();
	}
}
