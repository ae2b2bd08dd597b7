package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTupleType;

/** The stub of a tuple type. */
public interface TypeScriptTupleTypeStub extends JSStubElement<TypeScriptTupleType> {
}
