package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSType;
import org.jetbrains.annotations.Nullable;
/** A type guard return type: 'x is T'. */
public interface TypeScriptTypePredicate extends TypeScriptType {
  String getParameterName();

  @Nullable
  JSType getGuardType();

  /** The index of the parameter the predicate is about, or -1. */
  int getParameterIndex();
}
