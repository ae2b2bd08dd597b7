package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;

/** The stub of a type parameter. */
public interface TypeScriptTypeParameterStub extends JSStubElement<TypeScriptTypeParameter> {
}
