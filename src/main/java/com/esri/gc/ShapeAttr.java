package com.esri.gc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a builtin without parameters that reads an attribute of the current shape; its CGA name
 * is the attribute's name, e.g. scope$sx is scope.sx. Those named material.* read the shape's
 * material. The C++ interface generators collect the getters by this annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ShapeAttr {
}
