/*
 * Declares one style from a parse tree and ties it into the style hierarchy held by the function
 * environment. The constructor checks the name, picks the parent style, gets or creates the shared
 * Style and registers itself as one of its declarations. Name, annotation lookup and builtin
 * status are read from that Style. The annotation map is filled by addAnnotations, which must run
 * after construction so the style's parent is already known.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.CGARegion;
import com.procedural.lang.cga.parser.TreeUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.tree.Tree;
import org.corebounce.io.XFile;
import org.corebounce.util.IRegionXFile;
import org.corebounce.util.PositionXFile;

public final class StyleDecl extends CGANode implements IAnnotated, IReferent {

	private final XFile file;
	private final Map<String, Annotation> annotations = new HashMap<String, Annotation>();

	public StyleDecl(CGAFunctionEnvironment env, Tree tree) throws CGAException.UnexpectedToken, CGAException.NoSuchStyle, CGAException.IllegalParentStyle {
		super(env, tree);
		handle(CGACommon.Event.CTOR_BEGIN);

		String styleName = TreeUtilities.stripText(tree.getChild(0));
		// Only a plain identifier is allowed: a dotted name or the single underscore is rejected
		// with UnexpectedToken.
		if (styleName.indexOf('.') >= 0) throw new CGAException.UnexpectedToken(env, tree);
		if (styleName.equals("_")) throw new CGAException.UnexpectedToken(env, tree);

		// Resets the environment's pending annotations to an empty list before the style is set
		// up.
		env.setAnnotations(Collections.<Annotation> emptyList());

		file = env.getCurrentScopeSource().getDefiningFile();

		Style parentStyle = null;

		// An explicit second child names the parent, which must already exist. Otherwise ":cgalib"
		// is the root with no parent and becomes the backend's library style, "Default" sits under
		// ":cgalib", and every other style sits under "Default".
		if (tree.getChildCount() > 1) {
			parentStyle = env.getStyle(TreeUtilities.stripText(tree.getChild(1)));
			if (parentStyle == null) throw new CGAException.NoSuchStyle(env, tree.getChild(1));
		} else if (":cgalib".equals(styleName)) {
			env.getBackendInfo().setLibStyle(env.getOrCreateStyle(styleName, parentStyle));
		} else if ("Default".equals(styleName)) {
			parentStyle = env.getStyle(":cgalib");
		} else {
			parentStyle = env.getStyle("Default");
		}
		style = env.getOrCreateStyle(styleName, parentStyle);

		// A style that already exists with a different parent than the one chosen here is
		// rejected, so every declaration of a name must agree on its parent.
		if (env.getStyle(styleName) != null && env.getStyle(styleName).getParentStyle() != parentStyle) {
			throw new CGAException.IllegalParentStyle(env, this, env.getStyle(styleName).getParentStyle());
		}
		style.addDeclaration(this);

		handle(CGACommon.Event.CTOR_END);
	}

	@Override
	public IRegionXFile getFullRegion() {
		// A negative token start index means the tree has no real source position, so the region
		// falls back to offset 0, length 0 in the defining file.
		if (getTreeNode().getTokenStartIndex() < 0) {
			return new PositionXFile(file, 0, 0);
		} else {
			return super.getFullRegion();
		}
	}

	@Override
	public CGARegion getRegion() {
		if (this.region == null) {
			// Built lazily from the name child (child 0) and cached on first call.
			this.region = new CGARegion(this.env, this.referringCGAFile, this.getTreeNode().getChild(0));
		}
		return this.region;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public String getName() {
		return style.getName();
	}

	@Override
	public Annotation getAnnotation(final String name) {
		return style.getAnnotation(name);
	}

	@Override
	public XFile getDefiningFile() {
		return definingCGAFile == null ? null : definingCGAFile.getDefiningFile();
	}

	@Override
	public XFile getFile() {
		return getDefiningFile();
	}

	@Override
	public boolean isBuiltin() {
		return style.getName().equals(":cgalib");
	}

	@Override
	public String getPrefix() {
		return "";
	}

	public Map<String, Annotation> getAnnotations() {
		return annotations;
	}

	@Override
	public Collection<Annotation> getDirectAnnotations() {
		final List<Annotation> ret = new ArrayList<Annotation>();
		for (Annotation a : getAnnotations().values()) {
			// Keeps only annotations whose style is this declaration's style, dropping those
			// merged in from parent styles.
			if (a.getStyle() == getStyle()) {
				ret.add(a);
			}
		}
		return ret;
	}

	public void addAnnotations(List<Annotation> anns) {
		// Parent annotations are copied in first, so an annotation passed in with the same name
		// replaces the inherited one.
		getStyle().getParentAnnotations(getStyle().getParentStyle(), annotations);
		for (Annotation a : anns) {
			annotations.put(a.getName(), a);
		}
		getStyle()._addAnnotations(anns);
	}
}
