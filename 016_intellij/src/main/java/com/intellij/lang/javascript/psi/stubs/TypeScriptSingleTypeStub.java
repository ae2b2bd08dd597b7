package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;

/** The stub of a single (named) type. */
public interface TypeScriptSingleTypeStub extends JSStubElement<TypeScriptSingleType> {
}
