package com.intellij.lang.javascript.psi.ecma6;

/** A mapped type: { [K in T]: R }. */
public interface TypeScriptMappedType extends TypeScriptType {
  TypeScriptMappedTypeParameter getTypeParameter();

  TypeScriptType getResultTypeElement();

  boolean isOptional();

  boolean isReadonly();

  boolean isMinusOptional();

  boolean isMinusReadonly();
}
