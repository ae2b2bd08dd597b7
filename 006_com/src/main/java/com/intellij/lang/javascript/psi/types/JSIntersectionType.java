package com.intellij.lang.javascript.psi.types;

/**
 * An intersection of types: `A & B`.
 */
public interface JSIntersectionType extends JSUnionOrIntersectionType {
}
