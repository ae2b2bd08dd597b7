/*
 * TypeScript function stub that adds the overload declaration flag, the name and the generator
 * flag to the shared function stub data.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;

public interface TypeScriptFunctionStub extends JSFunctionStubBase<TypeScriptFunction> {
  boolean isOverloadDeclaration();

  String getName();

  /** Stub counterpart of TypeScriptFunction.isGenerator. */
  boolean isGenerator();
}
