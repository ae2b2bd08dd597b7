package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.psi.stubs.NamedStub;

/** The stub of a module or namespace declaration. */
public interface TypeScriptModuleStub extends JSQualifiedStub<TypeScriptModule>, NamedStub<TypeScriptModule>, JSStubElement<TypeScriptModule> {
  boolean isDeprecated();
}
