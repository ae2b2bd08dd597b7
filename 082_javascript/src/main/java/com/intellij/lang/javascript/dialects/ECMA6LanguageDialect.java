/*
 * Defines one shared ECMAScript 6 dialect, known by several type names, whose version check also
 * accepts whatever plain JavaScript accepts.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSLanguageUtil;
import com.intellij.lang.javascript.JavascriptLanguage;

import org.jetbrains.annotations.NotNull;

public final class ECMA6LanguageDialect extends JSLanguageDialect implements
                                                               JSLanguageUtil.JsDialectWithJavaScriptFormatterSettings {
  public final static DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.JS_WITH_JSX;
  /**
   * Declared after DIALECT_OPTION_HOLDER because the constructor reads that field, which would
   * still be null if this were initialized first.
   */
  public final static ECMA6LanguageDialect INSTANCE = new ECMA6LanguageDialect();

  private ECMA6LanguageDialect() {
    super("ECMAScript 6", DIALECT_OPTION_HOLDER, new String[]{"text/ecmascript-6", "module", "es6", "text/jsx", "text/babel"});
  }

  @Override
  public boolean isAtLeast(@NotNull JSLanguageDialect other) {
    // True if either this dialect's inherited check or the JavaScript language's check passes.
    return super.isAtLeast(other) || JavascriptLanguage.INSTANCE.isAtLeast(other);
  }

  public static ECMA6LanguageDialect getInstance() {
    return INSTANCE;
  }
}
