package com.intellij.lang.javascript.psi.ecma6;

/** An indexed access type: T[K]. */
public interface TypeScriptIndexedAccessType extends TypeScriptType {
  TypeScriptType getOwnerTypeElement();

  TypeScriptType getParameterTypeElement();
}
