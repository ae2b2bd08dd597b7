package com.intellij.lang.javascript.psi.types;

/**
 * A union of types: `A | B`.
 */
public interface JSUnionType extends JSUnionOrIntersectionType {
}
