package com.intellij.lang.javascript.psi.ecma6;

/** A string literal used as a type. */
public interface TypeScriptStringLiteralType extends TypeScriptLiteralType {
  String getInnerText();
}
