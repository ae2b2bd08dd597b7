package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptThisType;

/** The stub of a this type. */
public interface TypeScriptThisTypeStub extends JSStubElement<TypeScriptThisType> {
}
