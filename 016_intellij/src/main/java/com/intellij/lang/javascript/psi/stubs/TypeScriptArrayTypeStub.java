package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptArrayType;

/** The stub of an array type. */
public interface TypeScriptArrayTypeStub extends JSStubElement<TypeScriptArrayType> {
}
