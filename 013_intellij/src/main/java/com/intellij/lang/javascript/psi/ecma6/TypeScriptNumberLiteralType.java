package com.intellij.lang.javascript.psi.ecma6;

/** A number literal used as a type. */
public interface TypeScriptNumberLiteralType extends TypeScriptLiteralType {
  String getInnerText();
}
