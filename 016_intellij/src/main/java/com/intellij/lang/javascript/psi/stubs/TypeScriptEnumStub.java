package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;

/** The stub of a TypeScript enum declaration. */
public interface TypeScriptEnumStub extends JSClassStub<TypeScriptEnum> {
}
