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

  /** The parameter of the enclosing function the predicate is about, or null. */
  @Nullable
  com.intellij.lang.javascript.psi.JSParameter getParameterMatchName();

  /** The name before `is`, or null. */
  @Nullable
  com.intellij.psi.PsiElement getNameIdentifier();

  /** Whether the predicate is about `this`. */
  boolean isThisType();
}
