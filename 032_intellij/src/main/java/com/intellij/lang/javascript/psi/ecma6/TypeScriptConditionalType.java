package com.intellij.lang.javascript.psi.ecma6;

/** A conditional type: A extends B ? C : D. */
public interface TypeScriptConditionalType extends TypeScriptType {
  TypeScriptType getCheckedType();
}
