/*
 * Settings for one compilation: source path, generated class name, superclass and a set of
 * optimisation options. It also keeps a map from attribute names to accessor names, filled by
 * genAccessor and read through hasAccessor and getAccessor.
 */
package com.esri.lang.cga.backend;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.corebounce.bytecode.JType;
import org.corebounce.util.ClassUtilities;

public class CompilerOptions {

	/**
	 * Every option except NO_ATTR_LOOKUP.
	 */
	public static final EnumSet<Option> OPT_FULL = EnumSet.of(Option.CACHE_ATTRS, Option.NO_DEAD_CODE, Option.INLINE);
	public static final EnumSet<Option> OPT_NONE = EnumSet.noneOf(Option.class);
	
	private final String sourcePath;
	private final String clsName;
	private final JType superCls;
	private final EnumSet<Option> options;

	/**
	 * Keyed by attribute name; the value is the accessor name.
	 */
	private final Map<String, String> attr2acc = new HashMap<String, String>();

	public CompilerOptions(final String sourcePath, final String clsName, final EnumSet<Option> options) {
		// Without an explicit superclass the generated class extends Object.
		this(sourcePath, clsName, ClassUtilities.CLS_Object, options);
	}

	public CompilerOptions(final String sourcePath, final String clsName, final Class<?> superCls,
	        final EnumSet<Option> options) {
		this.sourcePath = sourcePath;
		this.clsName = clsName;
		this.superCls = JType.get(superCls);
		this.options = options;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public String getClassName() {
		return clsName;
	}

	public JType getSuperClass() {
		return superCls;
	}

	public void genAccessor(final String acc, final String attr) {
		// A second call for the same attribute replaces the accessor recorded before.
		attr2acc.put(attr, acc);
	}

	public boolean hasAccessor(final String attr) {
		return attr2acc.containsKey(attr);
	}

	public String getAccessor(final String attr) {
		return attr2acc.get(attr);
	}

	public boolean has(Option o) {
		return options.contains(o);
	}

	public enum Option {
		CACHE_ATTRS,

		NO_DEAD_CODE,

		NO_ATTR_LOOKUP,

		INLINE
	}
}
