package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;

/** The stub of a TypeScript class declaration. */
public interface TypeScriptClassStub extends JSClassStub<TypeScriptClass> {
  boolean isDeprecated();
}
