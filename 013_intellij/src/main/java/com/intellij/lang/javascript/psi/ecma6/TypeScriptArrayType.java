package com.intellij.lang.javascript.psi.ecma6;

/** An array type: T[]. */
public interface TypeScriptArrayType extends TypeScriptType {
}
