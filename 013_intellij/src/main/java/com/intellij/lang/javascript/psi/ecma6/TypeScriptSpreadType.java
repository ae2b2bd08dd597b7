package com.intellij.lang.javascript.psi.ecma6;

/** A spread element of a tuple type: ...T. */
public interface TypeScriptSpreadType extends TypeScriptType {
  TypeScriptType getInnerType();
}
