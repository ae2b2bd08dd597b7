package com.intellij.lang.javascript.psi.types;

/**
 * A union of types: `A | B`.
 */
public interface JSUnionType extends JSUnionOrIntersectionType {
  /** Whether one of the members is any, so that the union as a whole is any. */
  default boolean isAnyType() {
    return false;
  }
}
