package com.intellij.lang.javascript.ecmascript6.types;

import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A type expected for an argument, with the overload signature (function) it comes from, when known.
 */
public final class JSTypeWithSignature {
  private final @NotNull JSType myType;
  private final @Nullable JSFunctionItem myFunction;

  public JSTypeWithSignature(@NotNull JSType type) {
    this(type, null);
  }

  public JSTypeWithSignature(@NotNull JSType type, @Nullable JSFunctionItem function) {
    myType = type;
    myFunction = function;
  }

  public @NotNull JSType getType() {
    return myType;
  }

  public @Nullable JSFunctionItem getFunction() {
    return myFunction;
  }
}
