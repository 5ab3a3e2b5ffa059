/*
 * Registry of builtin functions and operations. addBuiltinFunction stores each function in one of
 * four maps chosen by its return type, and addBuiltinOperation stores operations in a single map.
 * Both then call addBuiltinDefinition, which indexes the instance by name and parameter count and
 * appends its signature to the flat builtin list. The Type enum pairs each value type with its
 * default value. The selector table starts with an empty array for every selector.
 */
package com.esri.lang.cga;

import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.FunctionInstance;
import com.esri.lang.cga.ast.OperationInstance;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.collections.SortedIntMap;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.NumberUtilities;

public class CGABackendInfo
{
	public static final String CE_CGA_LIB = "_ce_.cga";
	
	/**
	 * Every signature passed through addBuiltinDefinition, in registration order; getBuiltins
	 * returns this list itself, so callers see later additions.
	 */
	protected List<Signature> BUILTIN_SIGNATURES = new ArrayList<Signature>();

	/**
	 * One map per return type (B bool, F float, S string, H handle); an entry with an equal
	 * signature key replaces the earlier one.
	 */
	public final HashMap<Signature, FunctionInstance> B_BUILTIN_FUNCTIONS = new HashMap<Signature, FunctionInstance >();
	public final HashMap<Signature, FunctionInstance> F_BUILTIN_FUNCTIONS = new HashMap<Signature, FunctionInstance >();
	public final HashMap<Signature, FunctionInstance> S_BUILTIN_FUNCTIONS = new HashMap<Signature, FunctionInstance >();
	public final HashMap<Signature, FunctionInstance> H_BUILTIN_FUNCTIONS = new HashMap<Signature, FunctionInstance >();
	public final HashMap<Signature, OperationInstance> BUILTIN_OPERATIONS = new HashMap<Signature, OperationInstance>();
	/**
	 * Name, then parameter count, then every instance with that name and count, in insertion
	 * order.
	 */
	public final Map<String, SortedIntMap<List<DefinitionInstance<?>>>> builtinDefinitions = new HashMap<String, SortedIntMap<List<DefinitionInstance<?>>>>();

	private Style libStyle;

	
	/**
	 * Each constant holds its default as CGA source text and as a Java value; for example, STR
	 * gives the text of an empty quoted string and the empty String.
	 */
	public static enum Type
	{
		BOOL ( "false", Boolean.FALSE ),
		FLOAT( "0.0", NumberUtilities.D0 ),
		STR  ( "\"\"", "" );
		
		private final String defValueString;
		private final Object defValue;
		
		private Type( String defValueString, Object defValue )
		{
			this.defValueString = defValueString;
			this.defValue = defValue;
		}
		
		public String getDefaultValueString()
		{
			return defValueString;
		}
		
		public Object getDefaultValue()
		{
			return defValue;
		}
	}

	/**
	 * Indexed by selector ordinal; each slot starts as the shared empty String array, so no slot
	 * is null before being assigned.
	 */
	@SuppressWarnings("boxing")
	public String[][] selectors = new String[CGAEnvironment.Selector.valuesro().length][];
	{
		for ( CGAEnvironment.Selector selector : CGAEnvironment.Selector.valuesro() )
			selectors[selector.ordinal()] = ClassUtilities.EMPTY_StringA;
	}
	
	/**
	 * The path is set on the instance's own Signature before that object is used as a map key. A
	 * return type other than HANDLE, BOOL, FLOAT or STR throws before anything is stored or
	 * indexed.
	 */
	public void addBuiltinFunction(String[] path, FunctionInstance functionInstance )
	{
		final Signature signature = functionInstance.getSignature();

		if ( path != null )
			signature.setPath( path );
		
		switch( signature.getReturnType() )
		{
			case HANDLE: H_BUILTIN_FUNCTIONS.put( signature, functionInstance ); break;
			case BOOL:   B_BUILTIN_FUNCTIONS.put( signature, functionInstance ); break;
			case FLOAT:  F_BUILTIN_FUNCTIONS.put( signature, functionInstance ); break;
			case STR:    S_BUILTIN_FUNCTIONS.put( signature, functionInstance ); break;
			default: throw new IllegalArgumentException("Can't add builtin with return type:"+signature.getSignatureString());
		}
		
		addBuiltinDefinition( functionInstance );
	}
	
	/**
	 * Unlike functions, all operations share one map whatever their return type.
	 */
	public void addBuiltinOperation(String[] path, OperationInstance operationInstance )
	{
		final Signature signature = operationInstance.getSignature();

		if ( path != null )
			signature.setPath( path );

		BUILTIN_OPERATIONS.put( signature, operationInstance);

		addBuiltinDefinition( operationInstance );
	}

	/**
	 * Containers for a name and a parameter count are created on first use. Instances are
	 * appended, not replaced, so one count can list several overloads. The signature is appended
	 * to the builtin list even if an equal one is already there.
	 */
	public void addBuiltinDefinition( DefinitionInstance<?> functionInstance )
	{
		SortedIntMap<List<DefinitionInstance<?>>> defs = builtinDefinitions.get( functionInstance.getSignature().getName() );
		
		if ( defs == null )
		{
			defs = new SortedIntMap<List<DefinitionInstance<?>>>();
			builtinDefinitions.put( functionInstance.getSignature().getName(), defs );
		}
		
		List<DefinitionInstance<?>> instances = defs.get( functionInstance.getSignature().getParamCount() );
		
		if ( instances == null )
		{
			instances = new ArrayList<DefinitionInstance<?>>();
			defs.put( functionInstance.getSignature().getParamCount(), instances );
		}
		
		instances.add( functionInstance );
		
		BUILTIN_SIGNATURES.add( functionInstance.getSignature() );
	}

	public List<Signature> getBuiltins()
	{
		return BUILTIN_SIGNATURES;
	}

	public void setLibStyle(Style libStyle)
	{
		this.libStyle = libStyle;
	}
	
	public Style getLibStyle()
	{
		return libStyle;
	}
}
