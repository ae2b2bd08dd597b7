package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;

/** The stub of a function signature of an object type or interface body. */
public interface TypeScriptFunctionSignatureStub extends JSFunctionStubBase<TypeScriptFunctionSignature> {
  String getName();

  /** Whether the signature is marked optional, as in foo?(): void. */
  boolean isOptional();
}
