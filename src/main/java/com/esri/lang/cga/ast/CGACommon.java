/*
 * Holds shared state and type helpers for the CGA syntax tree nodes. Node constructors report
 * progress through the Event values, as the Annotation and BoolLiteral constructors do with
 * handle(...). getSignature builds rule or function signatures from parameter return types, and
 * getTypes expands a compact type string into a Type array while filling a parallel Constraints
 * list. The ensure methods and isValidTypeFor check types and throw CGAException subclasses when a
 * check fails.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ast.ITypedNode.Type;

import java.util.HashMap;
import java.util.HashSet;

import org.antlr.runtime.tree.Tree;
import org.corebounce.collections.CollectionUtilities;

public class CGACommon {
  /**
   * Counts the calls to getTypes, since it is incremented once per call.
   */
  public static int count;
  
  /**
   * Markers that node constructors and updates pass to handle(...), typically as BEGIN/END pairs
   * around a constructor body.
   */
  public static enum Event {
    CTOR_END,
    CTOR1_END,
    CTOR_BEGIN,
    CTOR1_BEGIN,
    CTOR_END_ELSE,
    CTOR2_END,
    CTOR2_BEGIN,
    CTOR_BEFORE_CHILDREN,
    CTOR_END_IF, 
    CHECK_RETURN_TYPE,
    NO_SUCH_RULE_BEGIN,
    NO_SUCH_RULE_END,
    ADD_INVOCATION,
    CTOR_ERROR,
    UPDATE_BEGIN, 
    UPDATE_END, 
    UPDATE_BEFORE_BODY, 
    UPDATE_AFTER_BODY,
    CTOR_POST_UPDATE,
    ADD_NODE,
    GET_PARAMS;
  }

    /**
     * Returns the signature for the type, name an parameters.
     *
     * @param name the name
     * @param t    the type
     * @param ps   the parameters, null means that a parameter is missing type info, e.g., ask
     * @return the signature
     */
    public static Signature getSignature(String name, Type t, ITypedNode... ps) {
        // optimize for most common, no parameters
        if (ps.length == 0) {
            // With no parameters, SHAPE means a rule and any other type a function, so there is no
            // need to allocate a parameter type array.
            return t == Type.SHAPE ? Signature.rule(name) : Signature.function(t, name);
        }
        Type[] pa = new Type[ps.length];
        for (int i = 0; i < pa.length; ++i) {
            // A null parameter has no type information, so it becomes UNKNOWN and the signature
            // keeps the same arity.
            pa[i] = ps[i] == null ? Type.UNKNOWN : ps[i].getSignature().getReturnType();
        }
        return t == Type.SHAPE ? Signature.rule(name, pa) : Signature.function(t, name, pa);
    }
    
    public static final HashMap<String, Signature> STR2SIG = new HashMap<String,Signature>();
    
    static public HashSet<String> BINARY_OPS = new HashSet<String>();
    
    static {
    	BINARY_OPS.add("+");
    	BINARY_OPS.add("*");
    	BINARY_OPS.add("-");
    	BINARY_OPS.add("/");
    	BINARY_OPS.add("%");
    	BINARY_OPS.add("||");
    	BINARY_OPS.add("&&");
    	BINARY_OPS.add("==");
    	BINARY_OPS.add("!=");
    	BINARY_OPS.add(">=");
    	BINARY_OPS.add("<=");
    	BINARY_OPS.add("<");
    	BINARY_OPS.add(">");
    }
    
    static public HashSet<String> UNARY_OPS = new HashSet<String>();
    
    static {
    	UNARY_OPS.add("!");
    	UNARY_OPS.add("-");
    }

    /**
     * Parses a type string; a parenthesized group becomes a string type whose
     * alternatives are added as constraints.
     */
    public static Type[] getTypes(String s, Constraints constraints) {
        count++;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); ++i) {
            // A group such as "(a|b)" becomes one string type, and its alternatives go into
            // constraints. Example: "f(a|b)s" yields the type chars "fss" and the constraints
            // null, [a,b], null, one entry for each type. An unclosed '(' runs charAt past the end
            // and throws.
            if (s.charAt(i) == '(') {
                int b = i + 1;
                while (s.charAt(i) != ')') i++;
                sb.append("s");
                // Alternatives may be separated by '|', '¦', ',', ';' or ':'.
                constraints.add(s.substring(b, i).split("[|\u00a6,;:]"));
            } else {
                sb.append(s.charAt(i));
                constraints.add(null);
            }
        }
        Type[] ret = new Type[sb.length()];
        for (int i = 0; i < ret.length; ++i) {
            // Each character is mapped through the char overload of Type.valueOf.
            ret[i] = Type.valueOf(sb.charAt(i));
        }
        return ret;
    }

    public static void ensureValueType(CGAFunctionEnvironment env, Type t, Tree curr) throws CGAException.IllegalType {
        if (!ITypedNode.VALUE_TYPES.contains(t)) {
            throw new CGAException.IllegalType(env, ITypedNode.VALUE_TYPES, t, curr);
        }
    }

    public static boolean isValidTypeFor(Type check, Type against) {
        // UNKNOWN accepts any type, while HANDLE and FORWARD accept none. BOOL, FLOAT, STR and
        // SHAPE require an exact match, and any other target falls through to false.
        switch (against) {
            // invalid types
            case HANDLE:
            case FORWARD:
                return false;
            case UNKNOWN:
                return true;
            case BOOL:
            case FLOAT:
            case STR:
            case SHAPE:
                if (check == against) return true;
                return false;
        }
        return false;
    }

    public static void ensureCompatibleType(CGAFunctionEnvironment env, Type check, Type against, Tree curr) throws CGAException.TypeMismatch {
        if (!isValidTypeFor(check, against)) {
            throw new CGAException.TypeMismatch(env, against, check, curr);
        }
    }

    public static void ensureValueOrShapeOrUnknownType(CGAFunctionEnvironment env, Type t, Tree curr) throws CGAException.IllegalType {
        if (!ITypedNode.VALUE_TYPES.contains(t) && t != Type.UNKNOWN && t != Type.SHAPE) {
            throw new CGAException.IllegalType(env, CollectionUtilities.cat(ITypedNode.VALUE_TYPES, Type.UNKNOWN), t, curr);
        }
    }

    public static void ensureValueOrForwardType(CGAFunctionEnvironment env, Type t, Tree curr) throws CGAException.IllegalType {
        if (!ITypedNode.VALUE_TYPES.contains(t) && t != Type.FORWARD) {
            throw new CGAException.IllegalType(env, CollectionUtilities.cat(ITypedNode.VALUE_TYPES, Type.FORWARD), t, curr);
        }
    }
}
