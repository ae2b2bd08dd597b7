package com.intellij.lang.javascript.psi.ecma6;

/** A type written only for the compiler. */
public interface TypeScriptCompileTimeType extends TypeScriptType {
}
