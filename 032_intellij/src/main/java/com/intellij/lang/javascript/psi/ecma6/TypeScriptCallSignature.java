package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSType;
import org.jetbrains.annotations.Nullable;
/** A call signature, or a construct signature when written with 'new'. */
public interface TypeScriptCallSignature extends TypeScriptFunctionSignature {
  /** Written with 'new': the same as isConstructor. */
  default boolean hasNew() {
    return isConstructor();
  }

  boolean isConstructor();

  /** The declared return type, or null where none is written. */
  @Nullable
  JSType getReturnType();
}
