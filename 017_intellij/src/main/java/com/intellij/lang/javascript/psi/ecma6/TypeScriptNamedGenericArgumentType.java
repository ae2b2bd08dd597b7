package com.intellij.lang.javascript.psi.ecma6;

import org.jetbrains.annotations.Nullable;

/** A type argument given by the name of the generic parameter it is for. */
public interface TypeScriptNamedGenericArgumentType extends TypeScriptType {
  @Nullable
  String getGenericName();

  @Nullable
  TypeScriptType getTypeValue();
}
