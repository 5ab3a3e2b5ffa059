/*
 * Holds the CGA source text of one file, or of a given string with no file, and answers position
 * queries on it: substrings, total length, full region, and line starts through a line tracker
 * loaded with the same text. The text is captured once at construction, so later changes to the
 * file are not seen. Equality and hashing look only at the file reference, never at the text.
 * Several interface queries return fixed answers: not builtin, no tree node, an empty prefix, no
 * environment, and getStyle is unsupported.
 */
package com.esri.lang.cga;

import com.esri.lang.cga.ast.Style;

import java.io.IOException;

import org.antlr.runtime.tree.Tree;
import org.corebounce.io.XFile;
import org.corebounce.util.RefUtilities;
import org.corebounce.util.RegionXFile;
import org.eclipse.jface.text.DefaultLineTracker;

public final class CGABuildState implements ICGABuildState
{
	final String cga;
	final DefaultLineTracker tracker = new DefaultLineTracker();
	long lastCompilationTimeStamp;
	
	final private XFile cgaFile;

	/**
	 * Any IOException from reading is rethrown as CGAException.IOError tied to this state; a null
	 * file throws NullPointerException before any read.
	 */
	public CGABuildState(XFile cgaFile) throws CGAException.IOError
	{
		try
		{
			if (cgaFile == null)
			{
				throw new NullPointerException("cgaFile == null");
			}
			this.cgaFile = cgaFile;
			this.cga = new String(cgaFile.readFully());
			// The tracker must be loaded from the same string as cga, or getLineStart offsets
			// would not match get and getLength.
			tracker.set(this.cga);
		}
		catch (IOException e)
		{
			throw new CGAException.IOError( this, e );
		}
	}
	
	public CGABuildState(String cgaSource)
	{
		this.cgaFile = null;
		if (cgaSource == null)
			throw new NullPointerException("cgaSource == null");
		this.cga = cgaSource;
		tracker.set(this.cga);
	}
	
	@Override
	public XFile getFile()
	{
		return cgaFile;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if ( ( o instanceof CGABuildState ) && RefUtilities.refEquals( cgaFile, ( (CGABuildState )o ).cgaFile ) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
 
	@Override
	public int hashCode()
	{
		return cgaFile == null ? 0 : cgaFile.hashCode();
	}
	
	public String getName()
	{
		return cgaFile.getName();
	}
	
	@Override
	public String toString()
	{
		return cgaFile.getAbsolutePath();
	}
	
	public boolean exists()
	{
		// Only a file-backed state can be missing; a string-backed state always counts as
		// existing.
		if ( cgaFile != null ? !cgaFile.exists() : false )
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	@Override
	public XFile getDefiningFile()
	{
		return cgaFile;
	}

	@Override
	public XFile getReferringFile()
	{
		return cgaFile;
	}

	@Override
	public boolean isBuiltin()
	{
		return false;
	}

	@Override
	public Tree getTreeNode()
	{
		return null;
	}

	@Override
	public String getPrefix()
	{
		return "";
	}

	@Override
	public RegionXFile getRegion()
	{
		return getFullRegion();
	}

	@Override
	public CGAFunctionEnvironment getCGAEnvironment() throws IOException
	{
		return null;
	}
	
	@Override
	public RegionXFile getFullRegion()
	{
		// Region starts at offset 0 and spans the whole text length.
		return new RegionXFile( cgaFile, 0, 0, cga.length() );
	}

	@Override
	public String get(int start, int length)
	{
		// Character offsets into the captured text; a range past the end throws
		// StringIndexOutOfBoundsException from substring.
		return cga.substring( start, start + length );
	}

	@Override
	public int getLineStart(int line)
	{
		// Any tracker failure, such as a line number past the last line, yields -1 instead of an
		// exception.
		try
		{
			return tracker.getLineOffset( line );
		}
		catch( Throwable t )
		{
			return -1;
		}
	}

	@Override
	public int getLength()
	{
		return cga.length();
	}

	@Override
	public String getCGASourceCode()
	{
		return cga;
	}

	@Override
	public Style getStyle()
	{
		throw new UnsupportedOperationException();
	}


}
