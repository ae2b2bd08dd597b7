package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType;

/** The stub of a mapped type: its readonly and optional modifiers, each plain or with a minus. */
public interface TypeScriptMappedTypeStub extends JSStubElement<TypeScriptMappedType> {
  boolean isReadonly();

  boolean isMinusReadonly();

  boolean isOptional();

  boolean isMinusOptional();
}
