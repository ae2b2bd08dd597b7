package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.psi.stubs.NamedStub;

/** The stub of the key parameter of a mapped type; it keeps the parameter's name. */
public interface TypeScriptMappedTypeParameterStub extends JSStubElement<TypeScriptMappedTypeParameter>, NamedStub<TypeScriptMappedTypeParameter> {
}
