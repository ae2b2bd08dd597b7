package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import org.jetbrains.annotations.NotNull;

/** Literal types built from names. */
public final class JSLiteralTypeImpl {
  private JSLiteralTypeImpl() {
  }

  /** The string literal type of the name (for example a typeof value). */
  public static @NotNull JSType createNamedLiteralType(@NotNull String name, @NotNull JSTypeSource source) {
    return new JSStringLiteralTypeImpl(name, true, source);
  }
}
