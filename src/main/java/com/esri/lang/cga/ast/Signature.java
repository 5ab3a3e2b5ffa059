/*
 * Parses compact signature strings into descriptors of rules and functions, and interns them in
 * CGACommon.STR2SIG so forString hands back one shared instance per string. As the constructor
 * reads it, a string is: an optional '#' (deprecated), an optional ',path,...,' prefix, the name,
 * an optional ':' plus a return-type char, an optional ';' plus parameter-type chars, then an
 * optional ',' plus explicit parameter names. The static factories only assemble such strings and
 * call forString. Equality and hashing use nameParamString, which holds the name and parameter
 * types only, so signatures that differ just in return type are equal. Registered callbacks are
 * told of each construction.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.CGAEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;

public final class Signature implements Comparable<Signature>
{
  // default value strings for well-known parameter names
  private static final Map<String, String> SPECIAL_VALUES = new HashMap<String, String>();

  /**
   * Keys are parameter names; getParamDefaultValueString consults this map before any type-based
   * default.
   */
  static
  {
    SPECIAL_VALUES.put("xSize", "'1");
    SPECIAL_VALUES.put("ySize", "'1");
    SPECIAL_VALUES.put("zSize", "'1");
    SPECIAL_VALUES.put("offsetDistance", "-1");
    SPECIAL_VALUES.put("offsetSelector", "inside");
    SPECIAL_VALUES.put("setbackDistance", "1");
    SPECIAL_VALUES.put("frontWidth", "1");
    SPECIAL_VALUES.put("leftWidth", "1");
    SPECIAL_VALUES.put("rightWidth", "1");
    SPECIAL_VALUES.put("backWidth", "1");
    SPECIAL_VALUES.put("nPoints", "10");
    SPECIAL_VALUES.put("scatterStddev", "'0.16");
    SPECIAL_VALUES.put("geometryPath", "\"myGeometry.obj\"");
    SPECIAL_VALUES.put("texturePath", "\"myTexture.png\"");
    SPECIAL_VALUES.put("height", "1");
    SPECIAL_VALUES.put("axisWorld", "world.y");
    SPECIAL_VALUES.put("texWidth", "'1");
    SPECIAL_VALUES.put("texHeight", "'1");
    SPECIAL_VALUES.put("angle", "22.5");
    SPECIAL_VALUES.put("overhang", "1");
    SPECIAL_VALUES.put("overhangX", "1");
    SPECIAL_VALUES.put("overhangY", "1");
    SPECIAL_VALUES.put("mode", "rel");
    SPECIAL_VALUES.put("coordSystem", "world");
    SPECIAL_VALUES.put("uFactor", "1");
    SPECIAL_VALUES.put("vFactor", "1");
    SPECIAL_VALUES.put("textureWidth", "~1");
    SPECIAL_VALUES.put("textureHeight", "~1");
    SPECIAL_VALUES.put("val", "\"#ffffff\"");
    SPECIAL_VALUES.put("key", "\"myReportVariable\"");
    SPECIAL_VALUES.put("boolAttribute", CGAEnvironment.Selector.SET_B.getDefaultSelector());
    SPECIAL_VALUES.put("floatAttribute", CGAEnvironment.Selector.SET_F.getDefaultSelector());
    SPECIAL_VALUES.put("strAttribute", CGAEnvironment.Selector.SET_S.getDefaultSelector());
  }

  private static final ITypedNode.Type[] EMPTY_TypeA = new ITypedNode.Type[0];

  public static final String[] USER_ATTR_PATH = {"User Attribute"};
  public static final String[] USER_CONST_PATH = {"User Const"};
  public static final String[] USER_FUNC_PATH = {"User Function"};
  public static final String[] IMPORT_PATH = {"Import"};
  public static final String[] BRANCHING_PATH = {"Branching"};

  private final String signatureString;
  protected final String name;
  private final ITypedNode.Type returnType;
  private final String nameParamString;
  protected final boolean rule;
  private final boolean deprecated;
  protected String[] paramNames;
  private Constraints paramConstraints = Constraints.EMPTY;
  private ITypedNode.Type[] parameTypes;
  private String[] path = ClassUtilities.EMPTY_StringA;

  /**
   * Precondition: the string is non-empty, otherwise charAt(0) throws
   * StringIndexOutOfBoundsException.
   */
  protected Signature(String signatureString)
  {
    if (signatureString.charAt(0) == '#')
    {
      signatureString = signatureString.substring(1);
      deprecated = true;
    }
    else
    {
      deprecated = false;
    }
    int offset;
    // A leading comma introduces a path. For ",a,b,foo;..." the text up to the first ':' (or ';')
    // splits to [a,b,foo], offset becomes 1+2+2 = 5, the string is cut to "foo;..." and the path
    // keeps [a,b].
    if (signatureString.charAt(0) == ',')
    {
      int nameEnd = signatureString.indexOf(':');
      if (nameEnd < 0)
      {
        nameEnd = signatureString.indexOf(';');
      }
      path = TextUtilities.split(signatureString.substring(1, nameEnd), ',');
      offset = 1;
      for (int k = 0; k < path.length - 1; k++)
      {
        offset += path[k].length() + 1;
      }
      signatureString = signatureString.substring(offset);
      path = Arrays.copyOf(path, path.length - 1);
    }
    // Only offset > 0 counts, because a comma at index 0 was already consumed as path. Everything
    // after this comma becomes the name list and is cut off, so it never reaches type parsing or
    // signatureString.
    offset = signatureString.indexOf(',');
    if (offset > 0)
    {
      // explicit parameter names follow the first comma
      paramNames = TextUtilities.split(signatureString.substring(offset + 1), ',');
      signatureString = signatureString.substring(0, offset);
    }
    this.signatureString = signatureString;
    offset = signatureString.indexOf(';'); // param types start
    int nameEnd;
    // A ';' as the last char gives an empty type array, meaning a parameter list with zero
    // parameters; otherwise types and their constraints are parsed from the tail. Without a ';',
    // parameTypes stays null and the name section runs to the end.
    if (offset > 0)
    {
      if (offset + 1 == signatureString.length())
      {
        parameTypes = EMPTY_TypeA;
      }
      else
      {
        paramConstraints = new Constraints();
        parameTypes = CGACommon.getTypes(signatureString.substring(offset + 1), paramConstraints);
      }
    }
    else
    {
      offset = signatureString.length();
    }
    nameEnd = offset;
    // Without explicit names, each name comes from generateParamName, prefixed selstr_ when that
    // parameter has a non-empty constraint set; a null parameTypes gives no names.
    if (paramNames == null)
    {
      paramNames = (parameTypes == null ? ClassUtilities.EMPTY_StringA : new String[parameTypes.length]);
      for (int i = 0; i < paramNames.length; ++i)
      {
        paramNames[i] = (isConstraint(i) ? "selstr_" : "") + generateParamName(i).toString();
      }
    }
    // Names and types line up one to one, or both are absent.
    assert parameTypes == null && paramNames.length == 0 || parameTypes != null && paramNames.length == parameTypes.length;
    // A ':' marks a function whose return type is the next char and whose name ends at the ':'.
    // Otherwise it is a rule returning SHAPE, and the name ends at nameEnd.
    offset = signatureString.indexOf(':');
    if (offset > 0)
    {
      returnType = ITypedNode.Type.valueOf(signatureString.charAt(offset + 1));
      rule = false;
    }
    else
    {
      offset = nameEnd;
      returnType = ITypedNode.Type.SHAPE;
      rule = true;
    }
    name = signatureString.substring(0, offset);

    // This applies only when no ',' path prefix was given. A dotted name is split into its
    // segments, and for rules the array is rotated by one and its first entry replaced by
    // IMPORT_PATH[0].
    if (path == ClassUtilities.EMPTY_StringA)
    {
      if (name.indexOf('.') >= 0)
      {
        path = TextUtilities.split(name, '.');
        if (rule)
        {
          ArrayUtilities.rotateArrayRange(path, 0, path.length, 1);
          path[0] = IMPORT_PATH[0];
        }
      }
    }

    // The key ignores return type and always contains a ';'. "foo" and "foo;" both give "foo;":
    // the first appends ';' because nameEnd is the string's end, and the second appends ';' for
    // its empty type array. So the two are equal though interned under different strings.
    StringBuilder signature = new StringBuilder(name);
    if (nameEnd == signatureString.length())
    {
      signature.append(';');
    }
    if (parameTypes != null)
    {
      signature.append(';');
      for (ITypedNode.Type type : parameTypes)
      {
        signature.append(type.getChar());
      }
    }
    nameParamString = signature.toString();
    // Registers under the stripped signatureString; forString then also maps the raw input, which
    // may still carry '#', a path or parameter names.
    CGACommon.STR2SIG.put(getSignatureString(), this);
    handle(CGACommon.Event.CTOR_BEGIN, this);
  }

  /**
   * Rebuilds the string with this name and parameter part but the given return type; SHAPE omits
   * the ':', giving rule form. It keeps deprecation, then copies names, constraints and path onto
   * the interned result, which any other holder of that instance shares. Precondition:
   * signatureString contains ';', otherwise indexOf returns -1 and substring throws.
   */
  public Signature withReturnType(ITypedNode.Type type)
  {
    StringBuilder builder = new StringBuilder();
    if (deprecated)
    {
      builder.append('#');
    }
    builder.append(name);
    if (type != ITypedNode.Type.SHAPE)
    {
      builder.append(':').append(type.getChar());
    }
    builder.append(signatureString.substring(signatureString.indexOf(';')));
    Signature signature = forString(builder.toString());
    signature.paramNames = paramNames;
    signature.paramConstraints = paramConstraints;
    signature.path = path;
    return signature;
  }

  public boolean isDeprecated()
  {
    return deprecated;
  }

  public boolean isRule()
  {
    return rule;
  }

  /**
   * Handle-returning signatures count as selectors, except the one named sel, which isFunction
   * treats as a function instead.
   */
  public boolean isSelector()
  {
    return !"sel".equals(getName()) && returnType == ITypedNode.Type.HANDLE;
  }

  @Override
  public String toString()
  {
    // Functions are prefixed with their return type. Parameters print as name:type, and the
    // parentheses appear whenever a parameter list exists, even an empty one.
    StringBuilder result = new StringBuilder(!rule ? returnType + " " : "").append(name);
    if (parameTypes != null)
    {
      result.append('(');
      for (int k = 0; k < paramNames.length; k++)
      {
        if (k > 0)
        {
          result.append(',');
        }
        result.append(paramNames[k]).append(':').append(parameTypes[k].toString());
      }
      result.append(')');
    }
    return result.toString();
  }

  public int getParamCount()
  {
    return parameTypes == null ? 0 : parameTypes.length;
  }

  public String getName()
  {
    return name;
  }

  public ITypedNode.Type getReturnType()
  {
    return returnType;
  }

  public ITypedNode.Type getParamType(int index)
  {
    return parameTypes[index];
  }

  public String getParamName(int index)
  {
    return paramNames[index];
  }

  public void setParamName(int k, String value)
  {
    paramNames[k] = value;
  }

  public String getSignatureString()
  {
    return signatureString;
  }

  public String getNameParamString()
  {
    return nameParamString;
  }

  @Override
  public int hashCode()
  {
    return nameParamString.hashCode();
  }

  @Override
  public boolean equals(Object object)
  {
    // Compares only nameParamString, so return type, path, deprecation and parameter names do not
    // affect equality.
    return object instanceof Signature && nameParamString.equals(((Signature)object).nameParamString);
  }

  public String getDescription()
  {
    switch (getReturnType())
    {
    case BOOL:
    case FLOAT:
    case STR:
      return getReturnType().toString();
    default:
      return "";
    }
  }

  public Constraints getParamConstraints()
  {
    return paramConstraints;
  }

  public void setParamConstraints(int index, String[] constraints)
  {
    paramConstraints.set(index, ArrayUtilities.toSortedSet(constraints));
  }

  /**
   * False when the index lies beyond the constraints list, or when its entry there is null or
   * empty.
   */
  public boolean isConstraint(int index)
  {
    if (index >= getParamConstraints().size())
    {
      return false;
    }
    if (getParamConstraints().get(index) == null)
    {
      return false;
    }
    if (getParamConstraints().get(index).isEmpty())
    {
      return false;
    }
    return true;
  }

  @Override
  public int compareTo(Signature o)
  {
    // Orders by signatureString rather than by the nameParamString used for equality.
    return signatureString.compareTo(o.signatureString);
  }

  public boolean matchesNameAndParamCount(Signature other)
  {
    return matchesNameAndParamCount(other.getName(), other.getParamCount());
  }

  /**
   * Types are compared by identity; the count check runs first, so both sides have every index
   * read here.
   */
  public boolean matchesNameAndParamTypes(Signature other)
  {
    if (matchesNameAndParamCount(other.getName(), other.getParamCount()))
    {
      for (int k = 0; k < other.getParamCount(); k++)
      {
        if (other.getParamType(k) != getParamType(k))
        {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  public boolean matchesNameAndParamCount(Definition definition)
  {
    return matchesNameAndParamCount(definition.getName(), definition.getParamCount());
  }

  public boolean matchesNameAndParamCount(String name, int paramCount)
  {
    if (name.equals(getName()) && getParamCount() == paramCount)
    {
      return true;
    }
    return false;
  }

  static Signature get(String string)
  {
    return forString(string);
  }

  /**
   * Looks up the exact input text, so "foo" and "foo;" are separate keys. A miss constructs a new
   * Signature, which registers itself, and then also stores it under the input.
   */
  public static Signature forString(String string)
  {
    Signature result = CGACommon.STR2SIG.get(string);
    if (result == null)
    {
      result = new Signature(string);
      CGACommon.STR2SIG.put(string, result);
    }
    return result;
  }

  public static Signature function(ITypedNode.Type resultType, String name)
  {
    return forString(name + ":" + resultType.getChar() + ';');
  }

  public static Signature function(CGABackendInfo.Type resultType, String name)
  {
    return forString(name + ":" + ITypedNode.Type.valueOf(resultType).getChar() + ';');
  }

  public static Signature function(ITypedNode.Type resultType, String name, ITypedNode.Type t0)
  {
    return forString(name + ":" + resultType.getChar() + ';' + t0.getChar());
  }

  /**
   * The array is passed as Object[] so the call reaches the general overload below.
   */
  public static Signature function(ITypedNode.Type resultType, String name, ITypedNode.Type... params)
  {
    return function(resultType, name, (Object[])params);
  }

  public static Signature function(ITypedNode.Type resultType, String name, Object... params)
  {
    StringBuilder string = new StringBuilder(name);
    string.append(':');
    string.append(resultType.getChar());
    string.append(';');
    addParamTypes(string, params);
    return forString(string.toString());
  }

  /**
   * A Type adds its char and a String[] adds its entries as "(a|b)"; any other argument is skipped
   * without error.
   */
  public static void addParamTypes(StringBuilder string, Object... params)
  {
    for (Object p : params)
    {
      if (p instanceof ITypedNode.Type)
      {
        string.append(((ITypedNode.Type)p).getChar());
      }
      else if (p instanceof String[])
      {
        string.append(TextUtilities.toString("(", "|", ")", p, 0));
      }
    }
  }

  public static Signature rule(String name)
  {
    return forString(name + ';');
  }

  public static Signature rule(String name, int paramCount)
  {
    StringBuilder string = new StringBuilder(name);
    string.append(';');
    for (int k = 0; k < paramCount; k++)
    {
      string.append(ITypedNode.Type.UNKNOWN.getChar());
    }
    return forString(string.toString());
  }

  public static Signature rule(String name, ITypedNode.Type... params)
  {
    StringBuilder string = new StringBuilder(name);
    string.append(';');
    for (ITypedNode.Type p : params)
    {
      string.append(p.getChar());
    }
    return forString(string.toString());
  }

  public static Signature operation(String name, Object... params)
  {
    StringBuilder string = new StringBuilder(name);
    string.append(';');
    addParamTypes(string, params);
    return forString(string.toString());
  }

  /**
   * Builds a function with '?' as its return-type char and paramCount UNKNOWN parameters.
   */
  public static Signature function(String name, int paramCount)
  {
    StringBuilder string = new StringBuilder(name);
    string.append(":?;");
    for (int k = 0; k < paramCount; k++)
    {
      string.append(ITypedNode.Type.UNKNOWN.getChar());
    }
    return forString(string.toString());
  }

  /**
   * Base-26 letters, least significant first: 0 gives "a" and 25 gives "z". 26 gives "ab"
   * (26%26=0, then 26/26=1), and 27 gives "bb".
   */
  private static StringBuilder generateParamName(int k)
  {
    StringBuilder result = new StringBuilder();

    result.append((char)('a' + k % 26));
    while (k / 26 > 0)
    {
      k /= 26;
      result.append((char)('a' + k % 26));
    }
    return result;
  }

  public String[] getPath()
  {
    return path;
  }

  public boolean isFunction()
  {
    return !isRule() && ("sel".equals(getName()) || returnType != ITypedNode.Type.HANDLE);
  }

  public void setPath(String[] path)
  {
    this.path = path;
  }

  public static String getSpecialValueString(String name)
  {
    return SPECIAL_VALUES.get(name);
  }

  /**
   * Special names win. Otherwise a STR parameter gives an empty string literal when its constraint
   * set is empty, or the constraints' default when it is not; other types give their type's
   * default.
   */
  public String getParamDefaultValueString(int index)
  {
    String specialValue = getSpecialValueString(getParamName(index));
    if (specialValue != null)
    {
      return specialValue;
    }
    else
    {
      Constraints constraints = getParamConstraints();

      if (getParamType(index) == ITypedNode.Type.STR)
      {
        if (constraints.get(index).isEmpty())
        {
          return "\"\"";
        }
        else
        {
          return constraints.getDefaultValueString(index);
        }
      }
      else
      {
        return getParamType(index).getDefaultValueString();
      }
    }
  }

  /**
   * Signatures in the input are separated by '$'.
   */
  public static Signature[] getSignatures(String sigs)
  {
    List<Signature> config = new ArrayList<Signature>();
    for (String sig : TextUtilities.split(sigs, '$'))
    {
      config.add(Signature.forString(sig));
    }
    return config.toArray(new Signature[config.size()]);
  }

  /**
   * Copy-on-write: add and remove replace the array under the class lock, and handle iterates it
   * under the same lock, so each callback runs while that lock is held.
   */
  private static ISignatureCallback[] callbacks = new ISignatureCallback[0];

  public synchronized static void addCallback(ISignatureCallback callback)
  {
    callbacks = ArrayUtilities.append(callbacks, callback);
  }

  public synchronized static void removeCallback(ISignatureCallback callback)
  {
    callbacks = ArrayUtilities.remove(callbacks, callback);
  }

  private synchronized static void handle(CGACommon.Event event, Signature signature)
  {
    for (ISignatureCallback callback : callbacks)
    {
      callback.handle(event, signature);
    }
  }
}
