package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.typescript.psi.TypeScriptEntityName;

/** The stub of a qualified entity name. */
public interface TypeScriptEntityNameStub extends JSStubElement<TypeScriptEntityName> {
}
