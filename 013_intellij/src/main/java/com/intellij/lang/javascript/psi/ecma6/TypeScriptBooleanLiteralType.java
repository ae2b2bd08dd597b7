package com.intellij.lang.javascript.psi.ecma6;

/** 'true' or 'false' used as a type. */
public interface TypeScriptBooleanLiteralType extends TypeScriptLiteralType {
  boolean getValue();
}
