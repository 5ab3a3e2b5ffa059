package com.esri.lang.cga.ast;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ast.ITypedNode.Type;
import com.procedural.lang.cga.parser.CGAParser;
import com.procedural.lang.cga.parser.TreeUtilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.tree.Tree;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.NumberUtilities;
import org.corebounce.util.TextUtilities;

/**
 * Node representing a rule annotation.
 */
public final class Annotation extends CGANode {
    /**
     * The start rule of this entire attribute rule file.
     */
    public static final String START_RULE = "@StartRule"; //$NON-NLS-1$
    
    /**
     * The attribute takes a point.
     */
    public static final String INPOINT = "@InPoint"; //$NON-NLS-1$
    
    /**
     * The attribute takes a line.
     */
    public static final String INLINE = "@InLine"; //$NON-NLS-1$
    
    /**
     * The attribute takes a polygon.
     */
    public static final String INPOLYGON = "@InPolygon"; //$NON-NLS-1$
    
    /**
     * The attribute takes a point cloud.
     */
    public static final String INPOINTCLOUD = "@InPointCloud"; //$NON-NLS-1$

    /**
     * The attribute takes a mesh.
     */
    public static final String INMESH = "@InMesh"; //$NON-NLS-1$
    
    /**
     * The attribute is hidden.
     */
    public static final String HIDDEN = "@Hidden"; //$NON-NLS-1$

    /**
     * The rule is part of a group, <b>or</b> a parameter belongs to a sub
     * group.
     * <p>
     * Example:
     * <p>
     * <code>@Group("Window")</code><br />
     * <code>@Group("Window",1)</code><br />
     * <code>@Group("Wall","Components", "Window", 1)</code>
     * <p>
     * A trailing float value denotes the order of the group.
     */
    public static final String GROUP = "@Group"; //$NON-NLS-1$

    /**
     * The parameter has a range.
     */
    public static final String RANGE = "@Range"; //$NON-NLS-1$

    /**
     * Color parameter.
     */
    public static final String COLOR = "@Color"; //$NON-NLS-1$

    /**
     * File parameter with specific list of allowed file extensions.
     * <p>
     * Example: <code>@File ("jpg","tif","hdr")</code><br />
     */
    public static final String FILE = "@File"; //$NON-NLS-1$

    /**
     * Directory parameter.
     */
    public static final String DIRECTORY = "@Directory"; //$NON-NLS-1$

    /**
     * X,Y, location parameter.
     */
    public static final String LOCATION = "@Location"; //$NON-NLS-1$

    /**
     * Can be applied to either a rule or parameter (i.e., attr.).
     * <p>
     * Example:
     * <br>
     * <code>@Order(1.0)</code>
     */
    public static final String ORDER = "@Order"; //$NON-NLS-1$

    /**
     * Documented description.
     */
    public static final String DESCRIPTION = "@Description"; //$NON-NLS-1$

    /**
     * Documented usage.
     */
    public static final String USAGE = "@Usage"; //$NON-NLS-1$

    /**
     * Documents the tags associated with the rule file.
     */
    public static final String TAGS = "@Tags"; //$NON-NLS-1$

    /**
     * Documented summary of the rule file.
     */
    public static final String SUMMARY = "@Summary"; //$NON-NLS-1$

    /**
     * Documented constraints/limitations of the rule file.
     */
    public static final String CONSTRAINTS = "@Constraints"; //$NON-NLS-1$

    /**
     * Documents the credits associated with the rule file.
     */
    public static final String CREDITS = "@Credits"; //$NON-NLS-1$

    /**
     * Attribute handle specifier.
     * <p>
     * Example: <code>@Handle ("WALL","ROOF")</code><br />
     */
    public static final String HANDLE = "@Handle"; //$NON-NLS-1$

    /**
     * NULL value for parsing, used for anonymous parameters.
     */
    public static final String NULL = "#NULL#"; //$NON-NLS-1$
    
    /**
     * Stores the annotation parameter names.
     */
    private final String[] names;

    /**
     * Stores the annotation parameters.
     */
    private final ITypedNode[] params;

    /**
     * Ctor.
     *
     * @param env the parsing environment
     * @param at the annotation as tree node
     * @throws CGAException thrown in case of error
     */
    public Annotation(CGAFunctionEnvironment env, final Tree at) throws CGAException {
        // The tree node is kept by the base class, so getName() reads the annotation name from it;
        // each child of the tree is one annotation argument.
        super(env, at);
        handle(CGACommon.Event.CTOR_BEGIN);
        try {
            // Linked map so the name order follows the argument order. The stored index is used
            // only to detect duplicates; the names array is built from the key order alone.
            Map<String, Integer> names = new LinkedHashMap<String, Integer>();

            // One slot per argument, named or not. With mixed arguments, names[k] is the k-th
            // named one, not the name of params[k].
            this.params = new ITypedNode[at.getChildCount()];

            for (int i = 0; i < params.length; ++i) {
                Tree par = at.getChild(i);

                // Named argument: child 0 is the name, child 1 the value expression.
                if (par.getType() == CGAParser.ASSIGN) { // named parameter (e.g., xyz="<attr name>")
                    // NOTE: The return type of the expression is not checked here.
                    this.params[i] = env.expression(Type.UNKNOWN, par.getChild(1), null);
                    String name = TreeUtilities.stripText(par.getChild(0));
                    // A name given twice fails the whole annotation, e.g. @Range(min=0, min=1).
                    if (names.put(name, i) != null) throw new CGAException.DuplicateParameter(env, name, par);
                } else {
                    // A bare string token with no children becomes a literal directly instead of
                    // going through expression parsing.
                    if (par.getType() == CGAParser.ID && par.getChildCount() == 0) { // plain string literal
                        this.params[i] = new StrLiteral(env, par, TreeUtilities.stripText(par));
                    } else {
                        // NOTE: The return type of the expression is not checked here.
                        this.params[i] = env.expression(Type.UNKNOWN, par, null);
                    }
                }
            }

            // With no named arguments the shared empty array is used, so getParam(String) finds
            // nothing and getRange keeps the value strings as names.
            this.names = names.isEmpty() ? ClassUtilities.EMPTY_StringA :
                    names.keySet().toArray(new String[names.size()]);
        } finally {
            // Runs even when a duplicate name throws, so every CTOR_BEGIN is matched by CTOR_END.
            handle(CGACommon.Event.CTOR_END);
        }
    }

    /**
     * Rebuilds an annotation from stored rule file info, with no environment or tree. getName()
     * reads the tree node, which is null here.
     */
    public Annotation(AbstractRuleFileInfo.CGAAnnot ca) {
        super(null, null);
        // names(), types() and the value arrays are indexed in parallel; the parameter count comes
        // from names().
        String[] ns = ca.names();
        this.params = new ITypedNode[ns.length];

        for (int i = 0; i < params.length; ++i) {
            // types() holds type names as strings; an unknown name makes valueOf throw
            // IllegalArgumentException.
            switch (Type.valueOf(ca.types()[i])) {
                case BOOL:
                    params[i] = new BoolLiteral(null, null, ca.bvals()[i]);
                    break;
                case FLOAT:
                    params[i] = new FloatLiteral(null, null, ca.dvals()[i]);
                    break;
                case STR:
                    params[i] = new StrLiteral(null, null, ca.svals()[i]);
                    break;
                // Any other type leaves the slot null, and later evaluation of that parameter
                // fails.
                default:
            }
        }

        // Anonymous arguments are stored under the NULL marker. If every name is that marker the
        // annotation counts as unnamed, which matches the parsing constructor. With zero names the
        // loop does not run, allNull stays true, and the empty array is used.
        boolean allNull = true;
        for(int i = 0; i < ns.length; i++) {
            if(!NULL.equals(ns[i])) {
                allNull = false;
                break;
            }
        }
        this.names = allNull ? ClassUtilities.EMPTY_StringA : ca.names();
    }

    /**
     * The annotation name.
     *
     * @return the name
     */
    public String getName() {
        return TreeUtilities.stripText(getTreeNode());
    }

    /**
     * Returns the parameter at given position.
     *
     * @param pos the position
     * @return the parameter
     * @throws CGAException thrown in case of error
     */
    public ITypedNode getParam(int pos) throws CGAException {
        // Throws ArrayIndexOutOfBoundsException for a position outside 0..getParamCount()-1.
        return this.params[pos];
    }

    /**
     * Returns the parameter names.
     *
     * @return the names
     */
    public String[] getParamNames() {
        return this.names;
    }

    /**
     * Returns the parameter matching given name.
     *
     * @return the parameter
     * @throws CGAException thrown in case of error
     */
    public ITypedNode getParam(String name) throws CGAException {
        // Linear scan by position in the names array. This returns the matching parameter only
        // when the named arguments are exactly the leading arguments.
        for (int i = 0; i < this.names.length; ++i) {
            if (this.names[i].equals(name)) {
                return this.params[i];
            }
        }
        // Null when the name is absent, including for annotations with no names.
        return null;
    }

    /**
     * Returns the parameter count.
     *
     * @return the count
     */
    public int getParamCount() {
        return this.params.length;
    }

    /**
     * Returns the order in case an order annotation exists, else Double.MAX_VALUE.
     *
     * @param a the annotated object
     * @return the order
     */
    public static double getOrder(ISimpleAnnotated a) {
        // Only a single-argument @Order counts. Any other count, or any evaluation failure, gives
        // Double.MAX_VALUE, so unordered items sort last.
        Annotation annot = a.getAnnotation(ORDER);
        if (annot != null && annot.getParamCount() == 1) {
            try {
                return annot.getParam(0).evalFloat();
            } catch (Throwable ignore) {
            }
        }
        return Double.MAX_VALUE;
    }

    /**
     * Returns the group order from annotation, or Double.MAX_VALUE if non assigned.
     *
     * @param a the annotation
     * @return the order
     */
    public static double getGroupOrder(ISimpleAnnotated a) {
        // Takes the order from the last argument, and only when that argument is typed FLOAT. For
        // @Group("Wall","Components","Window",1) the result is 1.0; for @Group("Window") it is
        // Double.MAX_VALUE.
        Annotation annot = a.getAnnotation(GROUP);
        if (annot != null && annot.getParamCount() > 0) {
            try {
                if (annot.getParam(annot.getParamCount() - 1).getSignature().getReturnType() != Type.FLOAT) {
                    return Double.MAX_VALUE;
                }
                return annot.getParam(annot.getParamCount() - 1).evalFloat();
            } catch (Throwable ignore) {
            }
        }
        return Double.MAX_VALUE;

    }

    /**
     * Returns the group path as named in @Group annotation, or empty array if no group annotation exists.
     * The last parameter of @Group will be interpreted as the group order index, and excluded from
     * the path if the value is a float.
     *
     * @param a the annotated object
     * @return the group path
     */
    public static String[] getGroupPath(ISimpleAnnotated a) {
        Annotation annot = a.getAnnotation(GROUP);
        if (annot != null) {
            // For @Group("Window",1) the result is {"Window"}; for @Group("Window") it is
            // {"Window"} as well.
            String[] path = new String[annot.getParamCount()];
            for (int i = 0; i < path.length; ++i) {
                // a trailing float value is the group order, not part of the path
                if (i == path.length - 1) {
                    try {
                        if (annot.getParam(i).getSignature().getReturnType() == Type.FLOAT) {
                            // When the last argument is the group order, the unfilled last slot is
                            // dropped and the filled prefix is returned.
                            return ArrayUtilities.dropLast(1, path);
                        }
                    } catch (Throwable ignore) {
                    }
                }
                try {
                    path[i] = annot.getParam(i).evalStr();
                } catch (Throwable e) {
                    // A failed element becomes "?" so one bad entry does not hide the rest of the
                    // path. This differs from the other getters, which return null.
                    log.warning(e);
                    path[i] = "?";
                }
            }
            return path;
        }
        return ClassUtilities.EMPTY_StringA;
    }

    /**
     * Returns the annotated file extensions.
     *
     * @param a the annotated object
     * @return the file extensions, null if file annotation does not exists
     */
    public static String[] getFileExtensions(ISimpleAnnotated a) {
        Annotation annot = a.getAnnotation(FILE);
        if (annot != null) {
            // Any failed argument discards all extensions and returns null, the same as having no
            // @File. @File with no arguments gives an empty array, not null.
            try {
                String[] extensions = new String[annot.getParamCount()];
                for (int i = 0; i < extensions.length; ++i) {
                    extensions[i] = annot.getParam(i).evalStr();
                }
                return extensions;
            } catch (Throwable ignore) {
            }
        }
        return null;
    }

    /**
     * Returns the annotated description.
     *
     * @param a the annotated object
     * @return the description
     */
    public static String getDescription(ISimpleAnnotated a) {
        Annotation annot = a.getAnnotation(DESCRIPTION);
        // Exactly one argument is required; any other count yields null.
        if (annot != null && annot.getParamCount() == 1) {
            try {
                return annot.getParam(0).evalStr();
            } catch (Throwable ignore) {
            }
        }
        return null;
    }

    /**
     * Returns the annotated usage.
     *
     * @param a the annotated object
     * @return the usage
     */
    public static String getUsage(ISimpleAnnotated a) {
        Annotation annot = a.getAnnotation(USAGE);
        if (annot != null && annot.getParamCount() == 1) {
            try {
                return annot.getParam(0).evalStr();
            } catch (Throwable ignore) {
            }
        }
        return null;
    }

    /**
     * Returns the summary for the rule annotated.
     *
     * @param a the annotated object
     * @return the summary
     */
    public static String getSummary(ISimpleAnnotated a) {
        Annotation annot = a.getAnnotation(SUMMARY);
        if (annot != null) {
            try {
                StringBuilder tagsAll = new StringBuilder();
                for (int i = 0; i < annot.getParamCount(); ++i) {
                    // Arguments are joined with single spaces, and trim removes the trailing one.
                    // For @Summary("a","b") the result is "a b"; with no arguments it is "".
                    tagsAll.append(annot.getParam(i).evalStr()).append(' ');
                }
                return tagsAll.toString().trim();
            } catch (Throwable ignore) {
            }
        }
        return null;
    }

    /**
     * Returns the constraints for the rule annotated.
     *
     * @param a the annotated object
     * @return the constraints
     */
    public static String getConstraints(ISimpleAnnotated a) {
        Annotation annot = a.getAnnotation(CONSTRAINTS);
        if (annot != null) {
            try {
                // Same joining as getSummary: one space between arguments, trimmed.
                StringBuilder tagsAll = new StringBuilder();
                for (int i = 0; i < annot.getParamCount(); ++i) {
                    tagsAll.append(annot.getParam(i).evalStr()).append(' ');
                }
                return tagsAll.toString().trim();
            } catch (Throwable ignore) {
            }
        }
        return null;
    }

    /**
     * Returns the tags for the rule (file) annotated.
     *
     * @param a the annotated object
     * @return the tags
     */
    public static String[] getTags(ISimpleAnnotated a) {
        Annotation annot = a.getAnnotation(TAGS);
        if (annot != null) {
            try {
                // Every argument is one tag. Any failing argument makes the whole result null.
                String[] tags = new String[annot.getParamCount()];
                for (int i = 0; i < tags.length; ++i) {
                    tags[i] = annot.getParam(i).evalStr();
                }
                return tags;
            } catch (Throwable ignore) {
            }
        }
        return null;
    }

    /**
     * Returns the credits for the rule (file) annotated.
     *
     * @param a the annotated object
     * @return the credits
     */
    public static String[] getCredits(ISimpleAnnotated a) {
        Annotation annot = a.getAnnotation(CREDITS);
        if (annot != null) {
            try {
                // Every argument is one credit entry. Any failure makes the whole result null.
                String[] credits = new String[annot.getParamCount()];
                for (int i = 0; i < credits.length; ++i) {
                    credits[i] = annot.getParam(i).evalStr();
                }
                return credits;
            } catch (Throwable ignore) {
            }
        }
        return null;
    }

    /**
     * Returns the range as pairs of name and value. The name is the value as
     * string, unless the annotation has parameter names, which then take the
     * name slots in order.
     *
     * @param a the annotated object
     * @param t the base type for the range intervals
     * @return the intervals, null if there is no range annotation or on error
     */
    public static Object[] getRange(ISimpleAnnotated a, CGABackendInfo.Type t) {
        Annotation annot = a.getAnnotation(RANGE);
        if (annot != null && t != null) {
            // Layout is [name0, value0, name1, value1, ...]. For FLOAT, @Range(0,10) gives {"0.0",
            // 0.0, "10.0", 10.0}, assuming the number's toString. Named arguments then overwrite
            // the name slots in order.
            Object[] interval = new Object[annot.getParamCount() * 2];
            try {
                for (int i = 0; i < annot.getParamCount(); ++i) {
                    // Any other type leaves the value slot null, so toString throws and the result
                    // is null.
                    switch (t) {
                        case BOOL:
                            interval[i * 2 + 1] = annot.getParam(i).evalBool();
                            break;
                        case FLOAT:
                            interval[i * 2 + 1] = NumberUtilities.valueOf(annot.getParam(i).evalFloat());
                            break;
                        case STR: // used for none numeric values such as "auto"
                            interval[i * 2 + 1] = annot.getParam(i).evalStr();
                            break;
                    }
                    // The string form of the value is the default name; named arguments overwrite
                    // it below.
                    interval[i * 2] = interval[i * 2 + 1].toString();
                }
                int index = 0;
                // Names fill the name slots in the order they were first given. They are not tied
                // to the value at the same position when unnamed arguments come first.
                for (String name : annot.getParamNames()) {
                    interval[index] = name;
                    index += 2;
                }
                return interval;
            } catch (Throwable ignore) {
            }
        }
        return null;
    }

    /**
     * Returns true if the shape has the named annotation.
     *
     * @param a    the annotation
     * @param name the name of the annotation to check for
     * @return true if exists
     */
    public static boolean has(ISimpleAnnotated a, String name) {
        if (a.getAnnotation(name) != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the annotated location (the first two parameters as x and y), null if no location.
     *
     * @param a the annotated object
     * @return the location
     */
    public static double[] getLocation(ISimpleAnnotated a) {
        Annotation annot = a.getAnnotation(LOCATION);
        if (annot != null) {
            try {
                // Needs at least two float arguments; with fewer, or any failure, the result is
                // null. Extra arguments are ignored.
                double x = annot.getParam(0).evalFloat();
                double y = annot.getParam(1).evalFloat();
                return new double[]{x, y};
            } catch (Throwable ignore) {
            }
        }
        return null;
    }

    /**
     * This method extracts and returns the annotations which should
     * propagate, i.e., the group annotations.
     *
     * @param annots the annotation to consider
     * @return the selected annotations
     */
    public static List<Annotation> getPropagates(List<Annotation> annots) {
        List<Annotation> list = new ArrayList<Annotation>();
        for (Annotation a : annots) {
            // Only @Group annotations are selected, matched by name and kept in their original
            // order.
            if (GROUP.equals(a.getName())) {
                list.add(a);
            }
        }
        return list;
    }

    public static final String[] A_FILE = {FILE};
    public static final String[] A_DIRECTORY = {DIRECTORY};
    public static final String[] A_COLOR = {COLOR};

    public static String[] handleSpecials(ISimpleAnnotated a, String[] prevDist, Object[][] limit) {
        String[] dist = prevDist;
        if(limit[0] == null) {
            limit[0] = Annotation.getFileExtensions(a);
            if (limit[0] != null) dist = A_FILE; // is a file path attribute
        }
        if (Annotation.has(a, COLOR)) {
            dist = A_COLOR;
        }
        if (Annotation.has(a, DIRECTORY)) {
            dist = A_DIRECTORY;
        }
        // a distribution made of anonymous names only is dropped
        if(dist != null) {
            int countNULLs = 0;
            for(int i = 0; i < dist.length; i++) {
                // Identity comparison: only the NULL constant instance counts, not an equal string
                // from elsewhere. An empty distribution also has a count equal to its length and
                // becomes null.
                if(dist[i] == Annotation.NULL) countNULLs++;
            }
            if(countNULLs == dist.length) {
                dist = null;
            }
        }
        return dist;
    }

    /**
     * raw uses the name/value pair layout of getRange. distribution must be pre-sized; at most
     * raw.length/2 entries are filled. A null name is stored as the NULL marker.
     */
    public static void parseValues(Object[] raw, String[] distribution, Object[][] values) {
        values[0] = new Object[raw.length / 2];
        for(int i = 0; i < distribution.length; i++) {
            distribution[i] = raw[i * 2] == null ? Annotation.NULL : raw[i * 2].toString();
            values[0][i] = raw[i * 2 + 1];
        }
    }

    /**
     * Takes the two values of a two-pair range, e.g. {"10",10.0,"0",0.0} gives {0.0, 10.0}. It
     * assumes isMinMax holds; otherwise the casts fail.
     */
    public static double[] parseMinMax(Object[] tuple) {
        double[] a = new double[2];
        a[0] = Math.min(((Double) tuple[1]), ((Double) tuple[3]));
        a[1] = Math.max(((Double) tuple[1]), ((Double) tuple[3]));
        return a;
    }

    public static boolean isMinMax(Object[] tuple) {
        // True only for exactly two pairs whose names read as numbers and whose values are Double.
        // A named range such as min=0 therefore does not qualify.
        if(tuple.length == 4 &&
                tuple[0] != null &&
                tuple[2] != null &&
                TextUtilities.isNumber(tuple[0].toString()) &&
                tuple[1] instanceof Double &&
                TextUtilities.isNumber(tuple[2].toString()) &&
                tuple[3] instanceof Double) return true;
        return false;
    }

    /**
     * Access multiple annotations and return true if any matches.
     * @param a the annotated node
     * @param ts any of the annotator item, e.g., @Param, @InPoint..
     * @return true if any match
     */
    public static boolean hasAny(ISimpleAnnotated a, String[] ts) {
        // An empty array gives false.
        for(String t : ts) {
            if(has(a, t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Access multiple annotations and return true if all matches.
     * @param a the annotated node
     * @param ts any of the annotator item, e.g., @Param, @InPoint..
     * @return true if all match
     */
    public static boolean hasAll(ISimpleAnnotated a, String[] ts) {
        // An empty array gives true.
        for(String t : ts) {
            if(!has(a, t)) {
                return false;
            }
        }
        return true;
    }
}
