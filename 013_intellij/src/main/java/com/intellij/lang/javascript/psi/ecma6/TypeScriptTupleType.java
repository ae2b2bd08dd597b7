package com.intellij.lang.javascript.psi.ecma6;

import org.jetbrains.annotations.NotNull;
/** A tuple type: [A, B]. */
public interface TypeScriptTupleType extends TypeScriptType {

  TypeScriptType @NotNull [] getElements();

  /** The index of the first optional element, or -1 where none is. */
  int getOptionalStart();
}
