package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType;

/** The stub of a string literal type. */
public interface TypeScriptStringLiteralTypeStub extends JSStubElement<TypeScriptStringLiteralType> {
}
