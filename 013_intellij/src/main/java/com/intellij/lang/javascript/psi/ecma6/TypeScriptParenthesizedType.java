package com.intellij.lang.javascript.psi.ecma6;

/** A type in parentheses. */
public interface TypeScriptParenthesizedType extends TypeScriptType {
  TypeScriptType getInnerType();
}
