package com.intellij.lang.javascript.psi.ecma6;

/** A type operator applied to a type: keyof T, unique T, readonly T. */
public interface TypeScriptTypeOperator extends TypeScriptType {
  TypeScriptType getOperatorType();
}
