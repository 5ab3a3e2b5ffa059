/*
 * String constants for attribute keys, built by joining the "/ce/" root with a "style/" or "rule/"
 * segment, so rule keys read like "/ce/rule/randomSeed"; the cache key stands outside that root.
 */
package com.esri.lang.cga;

public class CGAAttributes
{
	public final static String					CE_PREFIX			= "/ce/";

	// annotated styles 
	public final static String					STYLES				= "style/";
	public final static String					STYLE_PREFIX		= CE_PREFIX + STYLES;
	/**
	 * The style prefix followed by a dot, giving "/ce/style/.".
	 */
	public final static String					AS_BASE_STYLE		= CGAAttributes.STYLE_PREFIX + ".";

	// rule file info 
	private final static String					RULE_ATTRS			= "rule/";
	public final static String					RULE_PREFIX			= CE_PREFIX + RULE_ATTRS;
	public final static String					AF_RANDOM_SEED		= CGAAttributes.RULE_PREFIX + "randomSeed";
	public final static String					AS_RULE_FILE		= CGAAttributes.RULE_PREFIX + "ruleFile";
	public final static String					AS_START_RULE		= CGAAttributes.RULE_PREFIX + "startRule";
	public final static String					AS_SHAPE_NAME		= CGAAttributes.RULE_PREFIX + "name";

	public final static String					CACHE_KEY			= "/cache/key";

	
}
