/*
 * Defines the types of typed CGA nodes and the contract for evaluating a node to a constant bool,
 * float or string. Each Type carries a one-character code, its CGA name, a default value and the
 * matching backend value type, with lookups from the code, the name, the backend type and Java
 * classes.
 */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.CGAException;

import java.util.EnumSet;

import org.corebounce.util.ClassUtilities;
import org.corebounce.util.NumberUtilities;

public interface ITypedNode extends ICGANode {  
  public static enum Type {
    /**
     * Only BOOL, FLOAT and STR map to a backend type; the other four constants have null there.
     */
    HANDLE('h', "handle", "<handle>", null), BOOL('b', "bool", Boolean.FALSE, CGABackendInfo.Type.BOOL), FLOAT('f', "float", NumberUtilities.valueOf(0.0), CGABackendInfo.Type.FLOAT), STR('s', "str", "\"<myText>\"", CGABackendInfo.Type.STR), FORWARD('>', ">", "\"<forward>\"", null), UNKNOWN('?', "?", "\"<unknown>\"", null), SHAPE('S', "shape", "\"<shape>\"", null);
    private char typeChar;
    private String toString;
    private Object defaultValue;
    private CGABackendInfo.Type simpleType;
    
    
    private Type(char typeChar, String toString, Object defaultValue, CGABackendInfo.Type simpleType) {
      this.typeChar = typeChar;
      this.toString = toString;
      this.defaultValue = defaultValue;
      this.simpleType = simpleType;
    }
    
    public char getChar() {
      return this.typeChar;
    }

    @Override
    public String toString() {
      return toString;
    }
    
    /**
     * Inverse of getChar for all seven constants; any other character throws
     * IllegalArgumentException.
     */
    public static Type valueOf(char typeChar) {
      switch (typeChar) {               
      case 'h':
        return HANDLE;
      case 'b':
        return BOOL;
      case 'f':
        return FLOAT;
      case 's':
        return STR;
      case '>':
        return FORWARD;
      case '?':
        return UNKNOWN;
      case 'S':
        return SHAPE;
      default:
        throw new IllegalArgumentException("Unknown type char:" + typeChar);
      }
    }
    
    // between Java types and our types
    public static Type valueOf(Class<?> cls) {
      if (ClassUtilities.isBoolean(cls)) {
        return BOOL;
      } else if (ClassUtilities.isFloat(cls)) {
        return FLOAT;
      } else if (ClassUtilities.CLS_String == cls) {
        return STR;
      } else {
        return UNKNOWN;
      }
    }
    
    // between cga type string and enum
    public static Type valueOfcgaType(String cgatype) {
      // Linear match on the CGA name: "float" gives FLOAT, while an unmatched name gives UNKNOWN
      // rather than an error.
      for (Type t: Type.values()) {
        if (t.toString.equals(cgatype)) {
          return t;
        }
      }
      return Type.UNKNOWN;
    }
    
    public Object getDefaultValue() {
      return defaultValue;
    }
    
    public String getDefaultValueString() {
      // A Double default is written as "0"; other defaults use their own text, such as "false" for
      // BOOL.
      return defaultValue instanceof Double ? "0" : defaultValue.toString();
    }
    
    public static  Type valueOf(CGABackendInfo.Type backendType) {
      switch (backendType) {
      case BOOL: return BOOL;
      case FLOAT: return FLOAT;
      case STR: return STR;
      }
      // Any backend type other than BOOL, FLOAT and STR falls through to UNKNOWN.
      return UNKNOWN; 
    }

    public CGABackendInfo.Type getSimpleType() {
      return simpleType;
    }
    
  }
  /**
   * EnumSet iterates in declaration order, which here matches the array below: BOOL, FLOAT, STR.
   */
  public static EnumSet<Type> VALUE_TYPES = EnumSet.of(Type.BOOL, Type.FLOAT, Type.STR); // order is important: see index of
  public static Type[] VALUE_TYPES_A = new Type[] { Type.BOOL, Type.FLOAT, Type.STR }; // order is important: see index of

  Signature getSignature();
    
  /**
   * Implementations such as FunctionInstance throw CannotEvaluate when they have no constant
   * value; FunctionConditional throws it when no condition holds.
   */
  public boolean evalBool() throws CGAException.IllegalType, CGAException.CannotEvaluate;
  
  
  public double evalFloat() throws CGAException.IllegalType, CGAException.CannotEvaluate;


  public String evalStr() throws CGAException.IllegalType, CGAException.CannotEvaluate;

  @Override
  public String getFullText();
  
  /**
   * FunctionConditional keeps whatever constraint is set, starting from Scale.ABS.
   */
  public void setConstraint(Enum<?> constraint);
  
  public Enum<?> getConstraint();
    
}
