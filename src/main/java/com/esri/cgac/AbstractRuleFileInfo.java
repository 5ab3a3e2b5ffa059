/*
 * Holds the parsed description of a CGA rule file: its URI, attribute and rule entries, file-level
 * annotations and style information, and implements the JFace ILabelProvider. Subclasses fill the
 * protected lists. Style data is derived lazily from two special file annotations: the
 * style-hierarchy annotation, which getParentStyle reads into style2parent and style2desc, and the
 * declared-styles annotation, which getDeclaredStyles filters by fullPrefix. getStyles and
 * getStyleDesc call getParentStyle first so that those maps exist before use. The nested types
 * model annotations with typed arguments, entries named "style$name", and typed parameters.
 * Listener handling is delegated to a BaseLabelProvider.
 */
package com.esri.cgac;

import com.esri.gc.CGAAnnotation;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.lang.cga.ast.ITypedNode;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;

/**
 * A CGA rule file.
 */
public abstract class AbstractRuleFileInfo extends AbstractInfo implements ILabelProvider {

    // :--- fields

    private static final Log log = Activator.getDefault().log;
    /**
     * Names of special annotations: STYLE_HIERARCHY and DECLARED_STYLES are looked up among the
     * file annotations below, and LOCAL and ROOT_RULE among each entry's annotations.
     */
    public static final String RULE = "_$RULE";
    public static final String ATTR = "_$ATTR";
    public static final String LOCAL = "_$LOCAL";
    public static final String STYLE_HIERARCHY = "_$STYLE_HIERARCHY";
    public static final String DECLARED_STYLES = "_$DECLARED_STYLES";
    public static final String IMPORTS = "_$IMPORTS";
    public static final String HAS_OCCLUSION_QUERY = "@_HAS_OCCLUSION_QUERY";
    public static final String HAS_OCCLUSION_QUERY_ATTRS = "@_HAS_OCCLUSION_QUERY_ATTRS";
    public static final String HAS_OCCLUSION_QUERY_RULES = "@_HAS_OCCLUSION_QUERY_RULES";
    public static final String HAS_PRINT = "@_HAS_PRINT";
    public static final String HAS_REPORT = "@_HAS_REPORT";
    public static final String ROOT_RULE = "@_ROOT_RULE";
    public static final String VERSION = "@_VERSION";

    // :--- fields

    protected final URI uri;
    /**
     * Alternative location; when it is set, getLocationURI returns it instead of uri.
     */
    protected URI cgaURI;
    protected List<CGAEntry> attributes;
    protected List<CGAEntry> rules;
    protected List<CGAAnnot> annotations;
    protected List<String> styles, declaredStyles;
    /**
     * Style name to its attributes; getAttributes(String) turns a missing style into an empty
     * list.
     */
    protected Map<String, List<CGAEntry>> style2attrs = new HashMap<String, List<CGAEntry>>();
    /**
     * Built lazily together with style2desc by getParentStyle; null means not built yet.
     */
    protected Map<String, String> style2parent;
    protected Map<String, String> style2desc;
    /**
     * Scope used by getDeclaredStyles; an empty prefix stands for the "." scope.
     */
    protected final String fullPrefix;

    protected AbstractRuleFileInfo(URI uri, String fullPrefix) {
        this.uri = uri;
        this.fullPrefix = fullPrefix;
    }

    // :--- meta data

    /**
     * Returns the URI of this rule file.
     */
    public URI getURI() {
        return uri;
    }

    @Override
    public String toString() {
        return new StringBuilder("attrs=").append(TextUtilities.toString(attributes)).append("\nrules=")
                .append(TextUtilities.toString(rules)).append("\nannots=").append(TextUtilities.toString(annotations))
                .toString();
    }

    // :--- accessors

    /**
     * Returns the rules.
     */
    public List<CGAEntry> getRules() {
        return rules;
    }

    /**
     * Returns the attributes.
     */
    public List<CGAEntry> getAttributes() {
        return attributes;
    }

    /**
     * Annotations of the CGA rule file.
     */
    public List<CGAAnnot> getAnnotations() {
        return annotations;
    }

    /**
     * Returns the file name from the URI.
     */
    public final String getName() {
        final URI uri = getURI();
        // A null URI gives a fixed placeholder name instead of a NullPointerException.
        return uri == null ? "unnamed rule file" : TextUtilities.getFileName(uri.getSchemeSpecificPart());
    }

    /**
     * All styles of the style hierarchy, sorted.
     */
    public List<String> getStyles() {
        // Computed on the first call and cached after that.
        if (styles == null) {
            Set<String> result = new TreeSet<String>();

            // --- obtain style dependency tree

            getParentStyle(null);
            // Both children and parents are added, so a root style that appears only as a parent
            // is still listed; the TreeSet sorts and drops duplicates, so {B->A, C->A} gives [A,
            // B, C].
            for (Map.Entry<String, String> entry : style2parent.entrySet()) {
                result.add(entry.getKey());
                result.add(entry.getValue());
            }

            styles = new ArrayList<String>(result);
        }
        return styles;
    }

    /**
     * Attributes of the given style.
     */
    public List<CGAEntry> getAttributes(String style) {
        final List<CGAEntry> r = style2attrs.get(style);
        // Unknown styles get a shared, immutable empty list rather than null.
        return r == null ? Collections.<CGAEntry>emptyList() : r;
    }

    /**
     * Accesses a CGA annotation by its name.
     */
    public Annotation getAnnotation(String name) {
        // The first annotation with a matching name wins, and each call wraps it in a new
        // Annotation.
        for (CGAAnnot annot : getAnnotations()) {
            if (annot.name().equals(name)) {
                return new Annotation(annot);
            }
        }
        return null;
    }

    /**
     * Returns the parent style of the given style, or null if there is none.
     */
    public String getParentStyle(String style) {
        if (style2parent == null) {
            style2parent = new HashMap<String, String>();
            style2desc = new HashMap<String, String>();

            // --- each parameter maps a child style to "parent;description"

            Annotation a = getAnnotation(STYLE_HIERARCHY);
            if (a != null) {
                // Each parameter names a child style and has the value "parent;description"; for
                // example, Night = "Day;dark variant" maps Night to Day with the description "dark
                // variant".
                for (int i = 0; i < a.getParamCount(); i++) {
                    try {
                        final String child = a.getParamNames()[i];
                        final String[] value = TextUtilities.split(a.getParam(i).evalStr(), ';');
                        // A parent of ":cgalib" skips the parameter entirely, so that child has
                        // neither a parent nor a description.
                        if (!":cgalib".equals(value[0])) {
                            style2parent.put(child, value[0]);
                            if (value.length > 1) {
                                style2desc.put(child, value[1]);
                            }
                        }
                    } catch (Throwable ex) {
                        log.warning(ex);
                    }
                }
            }
        }

        // --- can be null regardless of annotation present

        return style2parent.get(style);
    }

    public String getStyleDesc(String style) {
        // Called so that style2desc is built; a style without a description returns null.
        getParentStyle(style);
        return style2desc.get(style);
    }

    /**
     * All styles imported into the rule file.
     */
    public List<String> getImportedStyles() {
        // Returns the same cached list as getStyles.
        return getStyles();
    }

    /**
     * All styles declared for the current prefix.
     */
    public List<String> getDeclaredStyles() {
        if (declaredStyles == null) {
            declaredStyles = new ArrayList<String>();

            Annotation a = getAnnotation(DECLARED_STYLES);
            if (a != null) {

                // --- filter by current scope

                final String prefix = fullPrefix.length() == 0 ? "." : fullPrefix;
                for (int i = 0; i < a.getParamCount(); i++) {
                    try {
                        final String name = a.getParamNames()[i];
                        final String value = a.getParam(i).evalStr();
                        final String[] decl = TextUtilities.split(value, ';');
                        // Only parameters whose name equals the prefix contribute; their values
                        // are split on ';', so "A;B" adds A and B.
                        if (name.equals(prefix)) {
                            CollectionUtilities.addAll(declaredStyles, decl);
                        }
                    } catch (Throwable ex) {
                        log.warning(ex);
                    }
                }
            }
        }
        return declaredStyles;
    }

    // :- ILabelProvider

    private final BaseLabelProvider delegate = new BaseLabelProvider();

    public void addListener(ILabelProviderListener listener) {
        delegate.addListener(listener);
    }

    public void dispose() {
        delegate.dispose();
    }

    public boolean isLabelProperty(Object element, String property) {
        // Reports every property as affecting labels.
        return true;
    }

    public void removeListener(ILabelProviderListener listener) {
        delegate.removeListener(listener);
    }

    public URI getLocationURI() {
        return cgaURI == null ? uri : cgaURI;
    }

    public void setCGAURI(URI cgaURI) {
        this.cgaURI = cgaURI;
    }

    // :--- helper types

    /**
     * CGA annotation implementation.
     */
    public static class CGAAnnot implements CGAAnnotation {

        // :--- fields

        private String name;
        /**
         * The order of this list sets the index order of types(), names(), bvals(), dvals() and
         * svals(), so the five arrays line up per argument.
         */
        private List<CGAAnnotArgument> arguments = new ArrayList<CGAAnnotArgument>();

        // :--- constructor

        public CGAAnnot(String name) {
            this.name = name;
        }

        // :--- util

        @Override
        public String toString() {
            return new StringBuilder(" name=").append(name).append(" args=").append(TextUtilities.toString(arguments))
                    .toString();
        }

        // :---

        @Override
        public Class<? extends java.lang.annotation.Annotation> annotationType() {
            return CGAAnnotation.class;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public char[] types() {
            char[] r = new char[arguments.size()];
            int i = 0;
            for (CGAAnnotArgument arg : arguments) {
                // One type character per argument, taken from its ITypedNode type.
                r[i++] = arg.type.getChar();
            }
            return r;
        }

        @Override
        public String[] names() {
            String[] r = new String[arguments.size()];
            int i = 0;
            for (CGAAnnotArgument arg : arguments) {
                r[i++] = arg.key;
            }
            return r;
        }

        @Override
        public boolean[] bvals() {
            boolean[] r = new boolean[arguments.size()];
            int i = 0;
            for (CGAAnnotArgument arg : arguments) {
                // Every argument fills a slot in each value array; a slot that does not match its
                // type keeps the field default (false, 0.0 or null) unless it was set.
                r[i++] = arg.bval;
            }
            return r;
        }

        @Override
        public double[] dvals() {
            double[] r = new double[arguments.size()];
            int i = 0;
            for (CGAAnnotArgument arg : arguments) {
                r[i++] = arg.dval;
            }
            return r;
        }

        @Override
        public String[] svals() {
            String[] r = new String[arguments.size()];
            int i = 0;
            for (CGAAnnotArgument arg : arguments) {
                r[i++] = arg.sval;
            }
            return r;
        }

        public void setArguments(List<CGAAnnotArgument> arguments) {
            this.arguments = arguments;
        }

        public List<CGAAnnotArgument> getArguments() {
            return arguments;
        }
    }

    /**
     * Argument for an annotation of a CGA rule.
     */
    public static class CGAAnnotArgument {

        // :--- fields

        public final ITypedNode.Type type;
        public final String key;
        /**
         * Only the value field that matches type is printed by toString.
         */
        public boolean bval;
        public double dval;
        public String sval;

        // :--- util

        @Override
        public String toString() {
            String r = new StringBuilder(" type=").append(type).append(" key=").append(key).append(" value=")
                    .toString();
            // Types other than BOOL, FLOAT and STR print an empty value.
            switch (type) {
                case BOOL:
                    r = r + bval;
                    break;
                case FLOAT:
                    r = r + dval;
                    break;
                case STR:
                    r = r + sval;
                    break;
                default:
                    break;
            }
            return r;
        }

        // :--- constructor

        public CGAAnnotArgument(ITypedNode.Type type, String key) {
            this.key = key;
            this.type = type;
        }
    }

    /**
     * CGA code blocks may be annotated at rule level or per parameter.
     */
    public static class CGAEntry implements ISimpleAnnotated {

        // :--- fields

        private final ITypedNode.Type returnType;
        private final String name;
        private final String cgaName;
        private List<CGAParameter> parameters = new ArrayList<CGAParameter>();
        private List<CGAAnnot> annotations = new ArrayList<CGAAnnot>();
        private int index;
        private final String style;
        private final AbstractRuleFileInfo info;
        private boolean isRoot;
        private boolean isLocal;

        // :--- constructor

        public CGAEntry(AbstractRuleFileInfo info, ITypedNode.Type returnType, String name) {
            this.info = info;
            this.returnType = returnType;
            this.name = name;

            // the style is the part before the first '$', the CGA name the part after it

            style = name.substring(0, name.indexOf('$'));
            cgaName = name.substring(style.length() + 1);
        }

        public void setIndex(int index) {
            this.index = index;
        }

        // :--- util

        @Override
        public String toString() {
            return new StringBuilder("\nret=").append(returnType).append(" name=").append(name).append(" params=")
                    .append(TextUtilities.toString(parameters)).append(" annots=")
                    .append(TextUtilities.toString(annotations)).toString();
        }

        // :--- setters

        public void setAnnotations(List<CGAAnnot> annotations) {
            this.annotations = annotations;
            // The flags are derived here from the new list and stored, so later edits to that list
            // do not update them.
            isLocal = Annotation.has(this, LOCAL);
            isRoot = Annotation.has(this, ROOT_RULE);
        }

        public void setParameters(List<CGAParameter> parameters) {
            this.parameters = parameters;
        }

        // :--- accessors

        /**
         * Annotations of the CGA rule.
         */
        public List<CGAAnnot> getAnnotations() {
            return annotations;
        }

        /**
         * Localname without style.
         */
        @Override
        public String getName() {
            return cgaName;
        }

        /**
         * Canonical name including style.
         */
        public String getFQName() {
            return name;
        }

        public List<CGAParameter> getParameters() {
            return parameters;
        }

        @Override
        public Annotation getAnnotation(String name) {
            for (CGAAnnot annot : getAnnotations()) {
                if (annot.name().equals(name)) {
                    return new Annotation(annot);
                }
            }
            return null;
        }

        /**
         * Returns the index of this entry as sort key.
         */
        public double getSortKey() {
            // The int index widened to a double; it is 0 until setIndex is called.
            return index;
        }

        public ITypedNode.Type getReturnType() {
            return returnType;
        }

        public String getStyle() {
            return style;
        }

        public boolean isLocal() {
            return isLocal;
        }

        public AbstractRuleFileInfo getInfo() {
            return info;
        }

        public boolean isRootRule() {
            return isRoot;
        }

        public void setIsLocal() {
            // Forces the local flag; a later setAnnotations call recomputes it from the
            // annotations and can clear it.
            isLocal = true;
        }
    }

    /**
     * Typed parameter of a CGA rule.
     */
    public static class CGAParameter {

        // :--- fields

        private final ITypedNode.Type type;
        private final String name;
        private final List<CGAAnnot> annotations = new ArrayList<CGAAnnot>();

        // :--- util

        @Override
        public String toString() {
            return new StringBuilder(" type=").append(type).append(" annots=")
                    .append(TextUtilities.toString(annotations)).toString();
        }

        // :--- constructor

        public CGAParameter(ITypedNode.Type type, int mode, String name) {
            this.type = type;
            this.name = name;
        }

        // :--- accessors

        public List<CGAAnnot> getAnnotations() {
            return annotations;
        }

        public String getName() {
            return name;
        }

        public ITypedNode.Type getType() {
            return type;
        }
    }
}
