/*
 * Lists the JavaScript language levels, each tied to a parser dialect and a display label.
 * toString gives the label, while getId gives the constant name, which ofId maps back to a level.
 * isAtLeast orders the levels by recursing through a fixed chain of predecessors.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum JSLanguageLevel {
  JS_1_5(JavaScriptSupportLoader.JAVASCRIPT_1_5, JSBundle.message("js.language.version.combo.es3")),
  ES5(JavaScriptSupportLoader.JAVASCRIPT_1_5, JSBundle.message("js.language.version.combo.es5")),
  JS_1_6(JavaScriptSupportLoader.JAVASCRIPT_1_6, JSBundle.message("js.language.version.combo.js16")),
  JS_1_7(JavaScriptSupportLoader.JAVASCRIPT_1_7, JSBundle.message("js.language.version.combo.js17")),
  JS_1_8(JavaScriptSupportLoader.JAVASCRIPT_1_8, JSBundle.message("js.language.version.combo.js18")),
  JS_1_8_5(JavaScriptSupportLoader.JAVASCRIPT_1_8, JSBundle.message("js.language.version.combo.js185")),
  ES6(JavaScriptSupportLoader.ECMA_SCRIPT_6, JSBundle.message("js.language.version.combo.es6")),
  JSX(JavaScriptSupportLoader.JSX_HARMONY, JSBundle.message("js.language.version.combo.jsx")),
  NASHORN(JavaScriptSupportLoader.NASHORN_JS, JSBundle.message("js.language.version.combo.nashorn")),
  FLOW(JavaScriptSupportLoader.FLOW_JS, JSBundle.message("js.language.version.combo.flow"));

  /**
   * ofId falls back to this level for an unknown or null id.
   */
  public static JSLanguageLevel DEFAULT = ES5;

  private final String myLabel;
  private final JSLanguageDialect myDialect;

  JSLanguageLevel(@NotNull JSLanguageDialect dialect, String label) {
    myLabel = label;
    myDialect = dialect;
  }

  @Override
  public String toString() {
    return myLabel;
  }

  /**
   * Enum's own toString gives the constant name, for example "ES6", while the override above
   * returns the label.
   */
  public String getId() {
    return super.toString();
  }

  @NotNull
  public JSLanguageDialect getDialect() {
    //noinspection ConstantConditions
    return myDialect;
  }

  /**
   * Each level delegates to its predecessor until it reaches the asked level or JS_1_5. For
   * example, JSX.isAtLeast(ES5) goes JSX→ES6→ES5 and returns true, while JS_1_6.isAtLeast(ES5)
   * goes to JS_1_5 and returns false. JS_1_8_5 follows both its branches, so it counts as at least
   * JS_1_8 and at least ES5.
   */
  public boolean isAtLeast(@NotNull JSLanguageLevel level) {
    if (level == this) return true;

    switch (this) {
      case JS_1_5:
        return false;
      case ES5:
        return JS_1_5.isAtLeast(level);
      case JS_1_6:
        return JS_1_5.isAtLeast(level);
      case JS_1_7:
        return JS_1_6.isAtLeast(level);
      case JS_1_8:
        return JS_1_7.isAtLeast(level);
      case JS_1_8_5:
        return JS_1_8.isAtLeast(level) || ES5.isAtLeast(level);
      case ES6:
        return ES5.isAtLeast(level);
      case JSX:
        return ES6.isAtLeast(level);
      case NASHORN:
        return ES5.isAtLeast(level);
      case FLOW:
        return ES6.isAtLeast(level);
      default:
        assert false : this + " JSLanguageLevel case is missed";
        return false;
    }
  }

  public boolean isES5Compatible() {
    return isAtLeast(ES5);
  }

  public boolean isES6Compatible() {
    return isAtLeast(ES6);
  }

  public boolean isXmlEnabled() {
    return getDialect().getOptionHolder().hasFeature(JSLanguageFeature.E4X);
  }

  /**
   * getId is never null, so a null id matches no level and returns DEFAULT.
   */
  @NotNull
  public static JSLanguageLevel ofId(@Nullable String id) {
    for (JSLanguageLevel level : values()) {
      if (level.getId().equals(id)) return level;
    }
    return DEFAULT;
  }

  @NotNull
  public static JSLanguageLevel[] orderedByNewFeatures() {
    return JS_LEVELS;
  }

  /**
   * Holds only the five JS_1_x levels, from oldest to newest; ES5, ES6, JSX, NASHORN and FLOW are
   * not in it.
   */
  private final static JSLanguageLevel[] JS_LEVELS = new JSLanguageLevel[] {
    JS_1_5,
    JS_1_6,
    JS_1_7,
    JS_1_8,
    JS_1_8_5,
  };

}
