package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeofType;

/** The stub of a typeof type. */
public interface TypeScriptTypeofTypeStub extends JSStubElement<TypeScriptTypeofType> {
}
