package com.intellij.lang.javascript.psi.ecma6;

/** A literal (string, number, boolean) used as a type. */
public interface TypeScriptLiteralType extends TypeScriptType {
}
