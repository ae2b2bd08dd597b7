package com.intellij.lang.javascript.psi.ecma6;

/** The 'this' type. */
public interface TypeScriptThisType extends TypeScriptType {
}
