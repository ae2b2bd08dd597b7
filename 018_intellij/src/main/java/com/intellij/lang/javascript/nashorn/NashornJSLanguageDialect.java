/*
 * Defines a JavaScript language dialect named "Nashorn JS" that combines the Nashorn dialect
 * options with ECMAScript 6.
 */
package com.intellij.lang.javascript.nashorn;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;

public final class NashornJSLanguageDialect extends JSLanguageDialect {
  /**
   * Public, so other code can use the same option holder that the constructor passes to the
   * superclass.
   */
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.NASHORN;

  public NashornJSLanguageDialect() {
    super("Nashorn JS", DIALECT_OPTION_HOLDER, JavaScriptSupportLoader.ECMA_SCRIPT_6);
  }
}
