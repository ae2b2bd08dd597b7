/*
 * Defines the ECMAScript 6 dialect as one shared instance. The constructor passes the display
 * name, the JSX-enabled option holder, and further ids such as MIME types and "module". The
 * isAtLeast override widens version checks so that ES6 meets any dialect that plain JavaScript
 * meets.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.JsDialectWithJavaScriptFormatterSettings;

import org.jetbrains.annotations.NotNull;

public final class ECMA6LanguageDialect extends JSLanguageDialect implements JsDialectWithJavaScriptFormatterSettings{
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.JS_WITH_JSX;
  /**
   * Declared after DIALECT_OPTION_HOLDER, so that field is already set when this constructor reads
   * it during class initialization.
   */
  private static final ECMA6LanguageDialect INSTANCE = new ECMA6LanguageDialect();

  private ECMA6LanguageDialect() {
    super("ECMAScript 6", DIALECT_OPTION_HOLDER, "text/ecmascript-6", "module", "es6", "text/jsx", "text/babel");
  }

  @Override
  public boolean isAtLeast(@NotNull JSLanguageDialect dialect) {
    // The check passes if either the superclass check or the plain JavaScript check succeeds.
    return super.isAtLeast(dialect) || JavascriptLanguage.INSTANCE.isAtLeast(dialect);
  }

  public static ECMA6LanguageDialect getInstance() {
    return INSTANCE;
  }
}
