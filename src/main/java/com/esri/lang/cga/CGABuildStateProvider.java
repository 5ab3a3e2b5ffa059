/*
 * Process-wide cache of build states keyed by file, so repeated requests for the same file return
 * the same object and read the file only once. String sources are not cached, and each create call
 * builds a new state.
 */
package com.esri.lang.cga;

import java.util.HashMap;
import java.util.Map;

import org.corebounce.io.XFile;
import org.corebounce.rcp.ISingleton;

public class CGABuildStateProvider implements ICGABuildStateProvider, ISingleton
{
	private final Map<XFile, CGABuildState> file2state = new HashMap<XFile, CGABuildState>();
	private static final CGABuildStateProvider singleton = new CGABuildStateProvider();
	
	@Override
	public ICGABuildState getBuildState(XFile CGAFile) throws CGAException.IOError
	{
		// Lookup and insert happen under one lock, so two threads asking for the same file cannot
		// both build a state. If construction throws, nothing is stored and the next call tries
		// again.
		synchronized ( file2state )
		{
			CGABuildState state = file2state.get( CGAFile );
			
			if ( state == null )
			{
				state = new CGABuildState( CGAFile );
				file2state.put( CGAFile, state );
			}

			return state;
		}
	}

	private CGABuildStateProvider()
	{
	}
	
	public static CGABuildStateProvider getDefault()
	{
		return singleton;
	}

	@Override
	public ICGABuildState create( String source )
	{
		return new CGABuildState( source );
	}
}
