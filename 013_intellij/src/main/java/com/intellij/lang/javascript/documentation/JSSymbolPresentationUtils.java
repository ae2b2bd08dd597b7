package com.intellij.lang.javascript.documentation;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSType;
import org.jetbrains.annotations.Nullable;

/** Rules for showing the types of symbols in documentation and quick navigation. */
public final class JSSymbolPresentationUtils {
  private JSSymbolPresentationUtils() {
  }

  /** Whether the function's return type is worth showing: a known type is. */
  public static boolean isPossiblyPresentableType(@Nullable JSType type, @Nullable JSFunction function, boolean isReturnType) {
    return type != null;
  }
}
