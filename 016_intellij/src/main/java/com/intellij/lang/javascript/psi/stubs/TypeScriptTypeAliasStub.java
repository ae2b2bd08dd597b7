package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;

/** The stub of a type alias. */
public interface TypeScriptTypeAliasStub extends JSStubElement<TypeScriptTypeAlias> {
}
