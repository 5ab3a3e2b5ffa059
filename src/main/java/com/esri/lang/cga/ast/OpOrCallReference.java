package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFileReference;
import com.esri.lang.cga.CGAFunctionEnvironment;

import org.antlr.runtime.tree.Tree;

/**
 * Common base of references to operations and rule invocations.
 */
public abstract class OpOrCallReference<T extends DefinitionInstance<?>> extends TypedReference<T> {
	public CGAFileReference scope;
	protected Style [] styles;

	protected OpOrCallReference(CGAFunctionEnvironment env, Tree node) {
		super(env, node, null);
	}
	
	/** Determine the file scope of a name: an import for 'prefix.name', otherwise the compilation unit */
	protected static CGAFileReference getScope(CGAFunctionEnvironment env, String name) {
		// A '$' after the first character marks a style-qualified name, which always resolves in
		// the compilation unit, not an import.
		if (name.indexOf('$') > 0)// style-qualified name
			return env.getCompilationUnit();
		final int idx = name.lastIndexOf('.');
		if (idx < 0)
			return env.getCompilationUnit();
		// An unknown prefix falls back to the compilation unit instead of failing.
		final Import i = env.getImport(name.substring(0,idx));
		return i == null ? env.getCompilationUnit() : i;
	}

	/** Determine the styles to look in for the rule */
	protected final String setStyles(CGAFunctionEnvironment env, String name) throws CGAException.NoSuchStyle {
		style = env.getCurrentScopeStyle();
		scope = getScope(env, name);
		if (scope instanceof Import) {
			styles = ((Import) scope).getStyles();
		} else {
			final int idx = name.indexOf('$');
			style = idx < 0 ? env.getCurrentScopeStyle() : env.getStyle(name.substring(0,idx));
			if (style == null) throw new CGAException.NoSuchStyle(env, getTreeNode());
			styles = new Style[] {style};
			name = name.substring(idx+1);
		}
		return name;
	}
	public final boolean isBuiltin() {
		// Builtin means the first referent exists and has no definition; a missing referent gives
		// false.
		return getFirstReferent() != null && getFirstReferent().getDefinition() == null ? true : false;
	}
	public final boolean isAttribute() {
		return getFirstReferent().isAttribute();
	}
	public final boolean isConst() {
		return getFirstReferent().isConst();
	}
	public final boolean isRule() {
		return getFirstReferent().isRule();
	}
	public final String getPrefix() {
		// prefix of the referenced definition
		return getFirstReferent().definition.getPrefix();
	}
}
