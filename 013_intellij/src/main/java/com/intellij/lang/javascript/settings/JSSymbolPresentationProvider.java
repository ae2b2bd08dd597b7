package com.intellij.lang.javascript.settings;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How types and members are written for the user: the quote around names that are no identifiers, and the
 * text between a name and its type.
 */
public final class JSSymbolPresentationProvider {
  private JSSymbolPresentationProvider() {
  }

  /** The quote put around member names that need one. */
  public static @NotNull String getDefaultQuote(@Nullable PsiElement context) {
    return "\"";
  }

  /** The text between a name and its type, as in "name: type". */
  public static @NotNull String getDefaultTypeSeparator(@Nullable PsiElement context) {
    return ": ";
  }
}
