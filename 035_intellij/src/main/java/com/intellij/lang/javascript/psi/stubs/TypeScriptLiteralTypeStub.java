package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptLiteralType;

/** The stub of a literal type. */
public interface TypeScriptLiteralTypeStub<T extends TypeScriptLiteralType> extends JSStubElement<T> {
}
