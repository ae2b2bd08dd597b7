/*
 * Token type for a keyword that keeps the keyword text and derives its debug name from it.
 */
package com.intellij.lang.javascript;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class JSKeywordElementType extends JSElementType {
  public static final String KEYWORD_POSTFIX = "_KEYWORD";

  @NotNull
  private final String myKeyword;

  public JSKeywordElementType(@NotNull String keyword) {
    // Locale.ENGLISH keeps the case mapping independent of locale, so "typeof" becomes
    // TYPEOF_KEYWORD.
    super(keyword.toUpperCase(Locale.ENGLISH) + KEYWORD_POSTFIX);
    myKeyword = keyword;
  }

  @NotNull
  public String getKeyword() {
    return myKeyword;
  }
}
