/*
 * Defines the Flow dialect as one shared instance, built with the Flow option holder and with
 * JavaScriptSupportLoader.ECMA_SCRIPT_6 passed to the superclass constructor.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;

public final class FlowJSLanguageDialect extends JSLanguageDialect{
  public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.FLOW;
  /**
   * Must stay below DIALECT_OPTION_HOLDER, or the constructor would read it while it is still
   * null.
   */
  public static final FlowJSLanguageDialect INSTANCE = new FlowJSLanguageDialect();

  private FlowJSLanguageDialect() {
    super("Flow JS", DIALECT_OPTION_HOLDER, JavaScriptSupportLoader.ECMA_SCRIPT_6);
  }

  public static FlowJSLanguageDialect getInstance() {
    return INSTANCE;
  }
}
