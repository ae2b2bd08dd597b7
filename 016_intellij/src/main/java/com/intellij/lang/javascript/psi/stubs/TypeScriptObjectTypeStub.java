package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;

/** The stub of an object type. */
public interface TypeScriptObjectTypeStub extends JSStubElement<TypeScriptObjectType> {
}
