package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;

/**
 * An array type `T[]`.
 */
public interface JSArrayType extends JSType {
  /**
   * The element type T.
   */
  @NotNull
  JSType getType();

  /**
   * The same array as the generic type `Array<T>`.
   */
  @NotNull
  JSType asGenericType();

  /** Whether the array is read-only (`readonly T[]`); the array types here carry no such flag, so none is. */
  default boolean isReadonly() {
    return false;
  }

  /** Whether this is the plain built-in Array with no element type of its own. */
  default boolean isPrimitive() {
    return false;
  }

  /** The name of the class an array type matches, as qualified-name matching answers it. */
  default @NotNull String getTypeName() {
    return "Array";
  }

  /** The qualified name of the class the array type stands for, or null. */
  default @org.jetbrains.annotations.Nullable com.intellij.lang.javascript.psi.JSQualifiedName getQualifiedName() {
    return null;
  }

  /** Whether the array type stands for a named class. */
  default boolean hasQualifiedName() {
    return getQualifiedName() != null;
  }
}
