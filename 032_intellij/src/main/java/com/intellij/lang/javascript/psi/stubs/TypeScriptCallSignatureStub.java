package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;

/** The stub of a call or construct signature; isConstructor tells a construct signature. */
public interface TypeScriptCallSignatureStub extends JSFunctionStubBase<TypeScriptCallSignature> {
}
