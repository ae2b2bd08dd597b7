package com.intellij.lang.javascript.psi.ecma6;

/** An 'infer X' type in the extends clause of a conditional type. */
public interface TypeScriptInferType extends TypeScriptType, TypeScriptGenericOrMappedTypeParameter {
  String getVariableName();
}
