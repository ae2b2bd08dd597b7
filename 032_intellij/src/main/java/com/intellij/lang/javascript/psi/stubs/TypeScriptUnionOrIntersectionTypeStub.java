package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;

/** The stub of a union or intersection type. */
public interface TypeScriptUnionOrIntersectionTypeStub extends JSStubElement<TypeScriptUnionOrIntersectionType> {
  /** True for a union (`a | b`), false for an intersection (`a & b`). */
  boolean isUnion();
}
