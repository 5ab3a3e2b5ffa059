package com.esri.gc;

/**
 * The builtins of the CGA runtime, as declarations the compiler reads by reflection and compiled
 * rule files call. The runtime supplies the implementations.
 * <p>
 * Every static method not starting with "_$" is a CGA builtin: a void method is an operation, any
 * other a function. A Java name maps to its CGA name with '$' read as '.', so scope$sx is
 * scope.sx. Parameter types: boolean, double, String, int or SplitNode (handles), an enum (a
 * selector restricted to the constant names), or Scale followed by a double (one float with its
 * ' ~ \ prefix). Any other type stops the compiler from registering the builtins.
 * <p>
 * The methods starting with "_$" are the helpers compiled code calls for operators, attribute
 * caching, styles and split trees; they are no CGA builtins. The declarations must keep the form
 * "public static native" because the C++ interface generators cut names from Method.toString().
 */
public final class Builtins {
	/**
	 * Never instantiated; only the declarations are read.
	 */
	private Builtins() {
	}

	// ---- transformations and geometry

	public static native void s(Scale xScale, @ParamName("xSize") double xSize, Scale yScale, @ParamName("ySize") double ySize, Scale zScale, @ParamName("zSize") double zSize);

	/**
	 * Same form as s: three CGA floats, each a Scale followed by its double.
	 */
	public static native void t(Scale xScale, @ParamName("tx") double tx, Scale yScale, @ParamName("ty") double ty, Scale zScale, @ParamName("tz") double tz);

	/**
	 * Plain doubles with no Scale, so the angles take no prefix.
	 */
	public static native void r(@ParamName("xAngle") double xAngle, @ParamName("yAngle") double yAngle, @ParamName("zAngle") double zAngle);

	public static native void center(CenterSelector axes);

	public static native void extrude(@ParamName("height") double height);

	public static native void i(@ParamName("geometryPath") String geometryPath);

	/**
	 * NIL takes no parameters.
	 */
	public static native void NIL();

	// ---- material and textures

	public static native void color(@ParamName("val") String val);

	public static native void texture(@ParamName("texturePath") String texturePath);

	/**
	 * uvSet is a plain double; only the two sizes carry a Scale prefix.
	 */
	public static native void setupProjection(@ParamName("uvSet") double uvSet, Scale widthScale, @ParamName("texWidth") double texWidth, Scale heightScale, @ParamName("texHeight") double texHeight);

	public static native void tileUV(@ParamName("uvSet") double uvSet, Scale widthScale, @ParamName("textureWidth") double textureWidth, Scale heightScale, @ParamName("textureHeight") double textureHeight);

	// ---- splits; the last parameter is the split tree (for scatter the body's method)

	public static native void split(Axis axis, SplitNode splits);

	/**
	 * The overloads of one CGA name differ in their leading parameters; the split tree is always
	 * last.
	 */
	public static native void split(Axis axis, SplitSpace space, SplitNode splits);

	public static native void split(Axis axis, SplitSpace space, @ParamName("uvSet") double uvSet, SplitNode splits);

	public static native void comp(Comp type, SplitNode splits);

	public static native void setback(@ParamName("setbackDistance") double distance, SplitNode splits);

	public static native void setback(@ParamName("setbackDistance") double distance, @ParamName("uvSet") double uvSet, SplitNode splits);

	public static native void shapeL(@ParamName("frontWidth") double frontWidth, @ParamName("leftWidth") double leftWidth, SplitNode splits);

	public static native void shapeU(@ParamName("frontWidth") double frontWidth, @ParamName("leftWidth") double leftWidth, @ParamName("rightWidth") double rightWidth, SplitNode splits);

	public static native void shapeO(@ParamName("frontWidth") double frontWidth, @ParamName("rightWidth") double rightWidth, @ParamName("backWidth") double backWidth, @ParamName("leftWidth") double leftWidth, SplitNode splits);

	/**
	 * body is an int handle rather than a SplitNode: the pool index of the method compiled from
	 * the body.
	 */
	public static native void scatter(ScatterDomain domain, @ParamName("nPoints") double nPoints, ScatterDistribution distribution, int body);

	/**
	 * The gaussian form adds where points gather and their spread.
	 */
	public static native void scatter(ScatterDomain domain, @ParamName("nPoints") double nPoints, ScatterDistribution distribution, ScatterMean mean, @ParamName("scatterStddev") double stddev, int body);

	// ---- attributes, output

	/** Sets a shape attribute; compiled code also calls these to cache attribute values. */
	public static native void set(@ParamName("boolAttribute") String attribute, @ParamName("value") boolean value);

	/**
	 * Each overload names its attribute parameter after the value type.
	 */
	public static native void set(@ParamName("floatAttribute") String attribute, @ParamName("value") double value);

	public static native void set(@ParamName("strAttribute") String attribute, @ParamName("value") String value);

	/** Prints and returns the value; as an operation the result is dropped. */
	@Path({ "Print" })
	public static native boolean print(@ParamName("value") boolean value);

	/**
	 * The same path as Path.P_PRINT, written as a literal.
	 */
	@Path({ "Print" })
	public static native double print(@ParamName("value") double value);

	@Path({ "Print" })
	public static native String print(@ParamName("value") String value);

	@Path({ "Print" })
	public static native void report(@ParamName("key") String key, @ParamName("value") boolean value);

	@Path({ "Print" })
	public static native void report(@ParamName("key") String key, @ParamName("value") double value);

	@Path({ "Print" })
	public static native void report(@ParamName("key") String key, @ParamName("value") String value);

	// ---- functions

	@Path({ "Math" })
	public static native double rand(@ParamName("min") @Default("0") double min, @ParamName("max") @Default("1") double max);

	/** The case of a percentage conditional: true with the given probability. */
	public static native boolean p(@ParamName("probability") double probability);

	/** The selector a string names, for selector parameters computed at run time. */
	public static native String sel(@ParamName("selector") String selector);

	public static native boolean overlaps();

	public static native boolean overlaps(@ParamName("target") String target);

	public static native boolean touches();

	public static native boolean touches(@ParamName("target") String target);

	public static native boolean inside();

	public static native boolean inside(@ParamName("target") String target);

	// ---- shape attributes

	@ShapeAttr
	public static native double scope$sx();

	@ShapeAttr
	public static native double scope$sy();

	@ShapeAttr
	public static native double scope$sz();

	/**
	 * Each '$' reads as '.', so this is material.color.r.
	 */
	@ShapeAttr
	public static native double material$color$r();

	@ShapeAttr
	public static native double material$color$g();

	@ShapeAttr
	public static native double material$color$b();

	@ShapeAttr
	public static native String material$colormap();

	// ---- helpers of compiled code (no CGA builtins)

	/** String comparisons; numbers and booleans are compared inline. */
	public static native boolean _$eq(String a, String b);

	/**
	 * Like _$eq, these take strings only.
	 */
	public static native boolean _$neq(String a, String b);

	public static native boolean _$lt(String a, String b);

	public static native boolean _$leq(String a, String b);

	public static native boolean _$gt(String a, String b);

	public static native boolean _$geq(String a, String b);

	/** String concatenation with a string on either side. */
	public static native String _$add(String a, boolean b);

	/**
	 * At least one operand is always a String; each mix of types has its own overload.
	 */
	public static native String _$add(String a, double b);

	public static native String _$add(String a, String b);

	public static native String _$add(boolean a, String b);

	public static native String _$add(double a, String b);

	/** The CGA conversion float(). */
	public static native double _$float(boolean value);

	/**
	 * One overload per source type, each returning a double.
	 */
	public static native double _$float(double value);

	public static native double _$float(String value);

	/** The operations [ and ]: push and pop the current shape. */
	public static native void _$push();

	/**
	 * Must pair with an earlier _$push.
	 */
	public static native void _$pop();

	/**
	 * The handle of a cached attribute value, 0 if none is set; the second form refines a handle
	 * by one argument of a parameterised attribute.
	 */
	public static native double _$getHandle(String key);

	/**
	 * The handle is a double, as returned by _$getHandle(String); each refinement takes one
	 * argument.
	 */
	public static native double _$getHandle(double handle, boolean arg);

	public static native double _$getHandle(double handle, double arg);

	public static native double _$getHandle(double handle, String arg);

	/**
	 * One peek per value type, matching the three set overloads.
	 */
	public static native boolean _$peekBool(double handle);

	public static native double _$peekFloat(double handle);

	public static native String _$peekStr(double handle);

	/** The style chosen for an import (by its index), and its setting at initialisation. */
	public static native int _$getStyleSelector(int importIndex);

	/**
	 * Called at initialisation to fix the style an import starts with.
	 */
	public static native void _$setStyleSelector(int importIndex, int styleIndex);

	/**
	 * Creates a shape with a rule (the rule method's constant pool index). The call site passes
	 * the rule's arguments between the handle and the count, which is 2 plus their number; this
	 * is the form without arguments.
	 */
	public static native void _$createShape(int ruleHandle, int count);

	/**
	 * Split trees: a root with a number of children, nodes with their constraint, size (a value or
	 * the pool index of the method computing it), repeat flag and number of children, and their
	 * children (nested nodes, or the pool index of an operation sequence's method).
	 */
	public static native SplitNode _$createSplitRoot(int nChildren);

	/**
	 * Each constraint type comes in two forms: a fixed double size, or an int pool index of the
	 * method that computes the size.
	 */
	public static native SplitNode _$createSplitNode(Scale constraint, double size, boolean repeat, int nChildren);

	public static native SplitNode _$createSplitNode(Scale constraint, int sizeMethod, boolean repeat, int nChildren);

	/**
	 * Comp nodes serve the comp split.
	 */
	public static native SplitNode _$createSplitNode(Comp constraint, double size, boolean repeat, int nChildren);

	public static native SplitNode _$createSplitNode(Comp constraint, int sizeMethod, boolean repeat, int nChildren);

	/**
	 * Setback nodes serve setback.
	 */
	public static native SplitNode _$createSplitNode(Setback constraint, double size, boolean repeat, int nChildren);

	public static native SplitNode _$createSplitNode(Setback constraint, int sizeMethod, boolean repeat, int nChildren);

	/**
	 * ShapeLUO nodes serve shapeL, shapeU and shapeO.
	 */
	public static native SplitNode _$createSplitNode(ShapeLUO constraint, double size, boolean repeat, int nChildren);

	public static native SplitNode _$createSplitNode(ShapeLUO constraint, int sizeMethod, boolean repeat, int nChildren);

	public static native void _$addSplitNode(SplitNode parent, SplitNode child);

	/**
	 * opSeqMethod is a pool index, as in the int size forms.
	 */
	public static native void _$addOpSeq(SplitNode parent, int opSeqMethod);
}
