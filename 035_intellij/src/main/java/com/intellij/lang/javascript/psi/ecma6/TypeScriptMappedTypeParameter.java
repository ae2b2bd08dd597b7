package com.intellij.lang.javascript.psi.ecma6;

/** The key parameter of a mapped type: [K in T]. */
public interface TypeScriptMappedTypeParameter extends TypeScriptGenericOrMappedTypeParameter {
}
