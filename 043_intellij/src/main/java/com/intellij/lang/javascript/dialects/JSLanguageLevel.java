/*
 * Lists the JavaScript language levels. Each level pairs a dialect with a label shown to users.
 * toString returns that label, while getId returns the constant name, which ofId parses back.
 * JS_1_5 and ES5 share a dialect, as do JS_1_8 and JS_1_8_5, so checks that must tell them apart
 * compare constants rather than dialects.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;

import org.jetbrains.annotations.NotNull;

public enum JSLanguageLevel {

  JS_1_5(JavaScriptSupportLoader.JAVASCRIPT_1_5, JSBundle.message("js.language.version.combo.js15")),
  ES5(JavaScriptSupportLoader.JAVASCRIPT_1_5, JSBundle.message("js.language.version.combo.es5")),
  JS_1_6(JavaScriptSupportLoader.JAVASCRIPT_1_6, JSBundle.message("js.language.version.combo.js16")),
  JS_1_7(JavaScriptSupportLoader.JAVASCRIPT_1_7, JSBundle.message("js.language.version.combo.js17")),
  JS_1_8(JavaScriptSupportLoader.JAVASCRIPT_1_8, JSBundle.message("js.language.version.combo.js18")),
  JS_1_8_5(JavaScriptSupportLoader.JAVASCRIPT_1_8, JSBundle.message("js.language.version.combo.js185")),
  ES6(JavaScriptSupportLoader.ECMA_SCRIPT_6, "ECMAScript Harmony");

  /**
   * ofId returns this level when the id is null.
   */
  public static JSLanguageLevel DEFAULT = JSLanguageLevel.ES5;

  private String myLabel;
  private JSLanguageDialect myDialect;

  /**
   * @param dialect language dialect of this level
   * @param label   A string which is displayed to the user
   */
  JSLanguageLevel(final JSLanguageDialect dialect, final String label)
  {
    myLabel = label;
    myDialect = dialect;
  }

  @Override
  public String toString()
  {
    return myLabel;
  }

  public String getId()
  {
    // Enum's toString yields the constant name. For example, ES6.getId() returns "ES6", while
    // ES6.toString() returns "ECMAScript Harmony".
    return super.toString();
  }

  public JSLanguageDialect getDialect()
  {
    return myDialect;
  }

  public boolean isES5Compatible()
  {
    // The check compares constants because JS_1_8_5 shares its dialect with JS_1_8, and only the
    // former counts as ES5-compatible.
    return this == JSLanguageLevel.ES5 || this == JSLanguageLevel.JS_1_8_5;
  }

  public boolean isXmlEnabled()
  {
    // The result depends only on the dialect's option holder, so levels that share a dialect
    // always agree.
    return getDialect().getOptionHolder().hasFeature(JSLanguageFeature.E4X);
  }

  /**
   * Returns the language level with the given id, or the default one for a null id
   */

  @NotNull
  public static JSLanguageLevel ofId(String id)
  {
    // Enum.valueOf throws IllegalArgumentException for an id that matches no constant, so only
    // null falls back to DEFAULT.
    JSLanguageLevel level = id == null ? DEFAULT : JSLanguageLevel.valueOf(JSLanguageLevel.class, id);
    return level;
  }

  public static JSLanguageLevel[] orderedByNewFeatures()
  {
    // Only these three levels are returned, in this order.
    return new JSLanguageLevel[]{JS_1_6, JS_1_7, JS_1_8};
  }
}
