/*
 * Declares the JavaScript 1.5 dialect, a dependent language whose options come from the JS_1_5
 * holder and whose files use the js extension.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.DependentLanguage;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;

public class JS15LanguageDialect extends JSLanguageDialect implements DependentLanguage {
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.JS_1_5;

  public JS15LanguageDialect() {
    super("JavaScript 1.5", DIALECT_OPTION_HOLDER);
  }

  @Override
  public String getFileExtension() {
    return "js";
  }
}
