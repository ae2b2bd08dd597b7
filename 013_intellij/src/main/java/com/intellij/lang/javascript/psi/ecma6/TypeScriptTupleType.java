package com.intellij.lang.javascript.psi.ecma6;

/** A tuple type: [A, B]. */
public interface TypeScriptTupleType extends TypeScriptType {
}
