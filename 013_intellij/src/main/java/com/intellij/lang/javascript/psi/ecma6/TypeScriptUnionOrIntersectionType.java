package com.intellij.lang.javascript.psi.ecma6;

/** A union (A | B) or intersection (A &amp; B) of types. */
public interface TypeScriptUnionOrIntersectionType extends TypeScriptType {
  boolean isUnionType();

  boolean isIntersectionType();

  TypeScriptType[] getTypes();
}
