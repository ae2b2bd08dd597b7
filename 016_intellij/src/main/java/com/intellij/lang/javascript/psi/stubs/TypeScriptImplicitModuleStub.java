package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;

/** The stub of an implicit module. */
public interface TypeScriptImplicitModuleStub extends JSStubElement<TypeScriptImplicitModule> {
}
