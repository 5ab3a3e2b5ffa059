/*
 * Models an imported CGA file as a file reference that also holds annotations and the styles it
 * brings in. The constructor rejects an import name containing a dot or equal to "_". setStyles
 * must run before getIndex, which reads the name-to-position map setStyles fills.
 * getDeclaredStyles builds its list on first call and then reuses it: the Default style plus each
 * environment style with a declaration in the imported file.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFileReference;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ICGABuildState;
import com.procedural.lang.cga.parser.TreeUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.tree.Tree;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.io.XFile;

/**
 * Represents a reference to a CGAFile in an import statement. The import name must not contain a '.' and must not be '_'.
 */
public final class Import extends CGAFileReference implements IReferent, IAnnotated {
	private final boolean local;
	private final Map<String, Annotation> annotations = new HashMap<String, Annotation>();
	private Style[] styles = new Style[0];
	private final Map<String, Integer> style2idx = new HashMap<String, Integer>();
	private final Collection<String> styleNames;
	
	public Import(CGAFunctionEnvironment env, ICGABuildState buildState, Tree treeNode, StrLiteral strLiteral, CGAPathLiteral pathLiteral, boolean local, Collection<String> styleNames) 
		throws CGAException.IllegalType, CGAException.UnexpectedToken, CGAException.IOError {
		super(env, buildState, treeNode, strLiteral, pathLiteral);
		// Constructor events are signalled only when an environment is given, but the field
		// assignments and the name check run either way.
		if (env != null) handle(CGACommon.Event.CTOR_BEGIN);
			this.local = local;
			this.styleNames = styleNames;
			final String imp = TreeUtilities.stripText(strLiteral.getTreeNode());
			// A name such as "a.b" or "_" is rejected with UnexpectedToken.
			if (imp.indexOf('.') >= 0 || imp.equals("_")) throw new CGAException.UnexpectedToken(env, strLiteral.getTreeNode());
		if (env != null) handle(CGACommon.Event.CTOR_END);
	}
	public XFile getFile() {
		return getFirstReferent().getFile();
	}
	public boolean isBuiltin() {
		return false;
	}
	public boolean isLocal() {
		return local;
	}
	public void grabAnnotations(final List<Annotation> ret) {
		// Propagating annotations are picked out first because every annotation, propagating or
		// not, is then moved into this import. The list is cleared and refilled with just the
		// propagating ones. A later annotation with the same name replaces an earlier one.
		List<Annotation> propagates = Annotation.getPropagates(ret); 
		for (Annotation a : ret)
			annotations.put(a.getName(), a);
		ret.clear();
		CollectionUtilities.addAll(ret, propagates);
	}
	public Annotation getAnnotation(String key) {
		return annotations.get(key);
	}
	public Collection<Annotation> getDirectAnnotations(){
		return annotations.values();
	}
	/**
	 * Each style's array position is recorded under its name. Entries from an earlier call stay in
	 * the map unless a style with the same name overwrites them.
	 */
	public void setStyles(final Style[] styles) {
		this.styles = styles;
		for (int i=0;i<styles.length;i++)
			style2idx.put(styles[i].getName(), i);
	}
	public Style[] getStyles() {
		return this.styles;
	}
	@Override
	public List<Style> getDeclaredStyles() {
		if (declaredStyles == null) {
			declaredStyles = new ArrayList<Style>(64);
			final XFile file = getFile();
			declaredStyles.add(getCGAEnvironment().getStyle("Default")); // the "Default" style is always included
			for (Style s : getCGAEnvironment().getStyles(true)) {
				for (StyleDecl sd : s.getDeclarations()) {
					// A style counts when any one of its declarations lies in the imported file.
					// Each style is added at most once.
					if (file.equals(sd.getDefiningFile())) {
						CollectionUtilities.addIfUnique(declaredStyles, s);
					}
				}
			}
		}
		return declaredStyles;
	}
	public List<Style> getImportedStyles(){
		return Arrays.asList(getStyles());
	}
	public int getIndex(final Style style) {
		// The map value is unboxed, so a style whose name never reached setStyles throws a
		// NullPointerException.
		return this.style2idx.get(style.getName());
	}
	public boolean ignoreStyle(final Style style){
		// An empty name list keeps every style. Otherwise a style is ignored unless its name is
		// listed, e.g. names {A} ignore style B.
		return this.styleNames.isEmpty() ? false : !this.styleNames.contains(style.getName());
	}
}
