package com.intellij.lang.javascript.psi.ecma6;

/** A type guard return type: 'x is T'. */
public interface TypeScriptTypePredicate extends TypeScriptType {
  String getParameterName();
}
