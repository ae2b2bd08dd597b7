/*
 * Declares the JavaScript 1.8 dialect, a dependent language with JS_1_8 options and the js
 * extension.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.DependentLanguage;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;

import org.jetbrains.annotations.NotNull;

public class JS18LanguageDialect extends JSLanguageDialect implements DependentLanguage {
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.JS_1_8;

  public JS18LanguageDialect() {
    super("JavaScript 1.8", DIALECT_OPTION_HOLDER);
  }

  @Override
  public String getFileExtension() {
    return "js";
  }

  @Override
  public boolean isAtLeast(@NotNull JSLanguageDialect other) {
    // Besides the inherited check, 1.8 also counts as at least any dialect that JavaScript 1.5 is
    // at least, so it ranks at or above everything 1.5 covers.
    return super.isAtLeast(other) || JavaScriptSupportLoader.JAVASCRIPT_1_5.isAtLeast(other);
  }
}
