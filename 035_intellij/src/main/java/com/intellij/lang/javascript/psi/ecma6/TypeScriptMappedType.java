package com.intellij.lang.javascript.psi.ecma6;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A mapped type: { [K in T]: R }. */
public interface TypeScriptMappedType extends TypeScriptType {
  TypeScriptMappedTypeParameter getTypeParameter();

  TypeScriptType getResultTypeElement();

  boolean isOptional();

  boolean isReadonly();

  boolean isMinusOptional();

  boolean isMinusReadonly();

  /** The key parameter when it has the given name, else null. */
  @Nullable
  TypeScriptGenericOrMappedTypeParameter getTypeParameter(@NotNull String name);

  /** The mapped type this declaration denotes. */
  @NotNull
  com.intellij.lang.javascript.psi.JSType calculateType();

  @Override
  default com.intellij.lang.javascript.psi.JSType getJSType() {
    return calculateType();
  }
}
