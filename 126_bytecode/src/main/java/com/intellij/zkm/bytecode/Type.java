package com.intellij.zkm.bytecode;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A Java type by its source-level name (for example "java.lang.String" or "int"). An array type
 * keeps the name of its element type and only a flag, not the number of dimensions.
 */
class Type {
  private static final Set<String> PRIMITIVE_NAMES =
      Set.of("void", "boolean", "byte", "char", "short", "int", "long", "float", "double");

  private final String myClassName;
  private final boolean myArray;

  Type(@NotNull String className, boolean isArray) {
    myClassName = className;
    myArray = isArray;
  }

  @NotNull String getClassName() {
    return myClassName;
  }

  boolean isArray() {
    return myArray;
  }

  boolean isPrimitive() {
    return !myArray && PRIMITIVE_NAMES.contains(myClassName);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Type && myArray == ((Type)o).myArray && myClassName.equals(((Type)o).myClassName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myClassName, myArray);
  }
}
