/*
 * Represents a reference to a CGA source file, holding its prefix and path literals, the tokens
 * added for it, and a full prefix built from the enclosing scope. Name, length and line starts are
 * answered by the first referent, and the region comes from the prefix literal. Declared styles
 * are computed once on demand by scanning all environment styles for declarations in the same
 * defining file.
 */
package com.esri.lang.cga;

import com.esri.lang.cga.ast.CGAPathLiteral;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Reference;
import com.esri.lang.cga.ast.StrLiteral;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.ast.StyleDecl;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.Token;
import org.antlr.runtime.tree.Tree;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.RefList;
import org.corebounce.io.XFile;
import org.corebounce.util.RefUtilities;

public abstract class CGAFileReference extends Reference<ICGABuildState> {

    private final StrLiteral prefix;
    
    private final CGAPathLiteral path;

    private final ArrayList<Token> tokens = new ArrayList<Token>();
    
    private final String fullPrefix;
    
    protected List<Style> declaredStyles;

    protected CGAFileReference(CGAFunctionEnvironment function, ICGABuildState state, Tree node, StrLiteral prefix, CGAPathLiteral path) {
		super(function, node, new RefList(state));
		this.prefix = prefix;
		this.path = path;
        // When the superclass set no referring file, this reference becomes its own, so a root's
        // getReferringFile returns the root itself.
        if (referringCGAFile == null) {// is Root
        	referringCGAFile = this;
        }
		// Scope prefix plus the prefix literal's text, for example "a." and "b" give "a.b"; with
		// no function the full prefix is the empty string.
		fullPrefix = function!=null?function.getCurrentScopePrefix()+prefix:"";
	}

    final public String getPrefix() {
    	return prefix.toString();
    }

    final public StrLiteral getPath() {
    	return path;
    }


    /**
     * returns file name
     */
    final public String getName() {
		return getFirstReferent().getFile().getName();
	}
    final public int getLineStart(int line) {
		return getFirstReferent().getLineStart(line);
	}

    public String toString() {
        return prefix.toString();
    }

    public boolean isBuiltin() {
        return true;
    }

    /**
     * returns length of source in characters
     */
    public final int getLength() {
        return getFirstReferent().getLength();
    }

    /**
     * Cached after the first call, taken from the prefix literal's region.
     */
    final public CGARegion getRegion() {
		if (region==null) {
    	    region = prefix.getRegion();
    	}
    	return region;
	}

	public final void addToken(Token tk) {
		tokens.add(tk);
	}

    /**
     * Tokens are kept in the order addToken received them; an index at or past their count throws
     * IndexOutOfBoundsException.
     */
    public final Token getToken(int index) {
		return tokens.get(index);
	}

    
	/**
	 * Three cases in order: no referring file gives "builtin:error.cga"; a URI with a scheme other
	 * than "file" gives its ASCII URI text; otherwise the absolute path, of the imported file for
	 * an Import and of the referring file for anything else.
	 */
	public static final String getPath(CGAFileReference scope) {
    	if (scope.getReferringFile()==null) {
    		return "builtin:error.cga";
    	}
    	else if (scope.getReferringFile().toURI()!=null && !scope.getReferringFile().toURI().getScheme().equals("file")) {
    		return scope.getReferringFile().toURI().toASCIIString();
    	}
    	else {
    		XFile f = scope instanceof Import ? ((Import) scope).getFile() : scope.getReferringFile();
    		return f.getAbsolutePath();
    	}
	}
	
    
    public final String getFullPrefix() {
		return fullPrefix;
	}


    /**
     * Collects the styles that have a declaration in this file.
     */
    public List<Style> getDeclaredStyles() {
		// Built once and cached, so styles added to the environment later are not seen;
		// addIfUnique keeps a style listed once even when it has several declarations in this
		// file.
		if (declaredStyles==null) {
			declaredStyles = new ArrayList<Style>(64);
    		
			XFile definingFile = getFirstReferent().getDefiningFile();

    		for (Style style : getCGAEnvironment().getStyles(false)) {
	    		for (StyleDecl styleDecl : style.getDeclarations()) {
	    			if (RefUtilities.refEquals(definingFile, styleDecl.getDefiningFile())) {
	    	    		CollectionUtilities.addIfUnique(declaredStyles, style);
	    			}
	    		}
	    	}
    	}
		return declaredStyles; 
	}

    public StrLiteral getCGAPrefix() {
    	return prefix;
    }
    
}
