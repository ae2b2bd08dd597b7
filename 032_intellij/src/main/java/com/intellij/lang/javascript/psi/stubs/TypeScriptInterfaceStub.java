package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;

/** The stub of a TypeScript interface declaration. */
public interface TypeScriptInterfaceStub extends JSClassStub<TypeScriptInterface> {
  String getName();
}
