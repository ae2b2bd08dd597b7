/*
 * Enumerates the selectable JavaScript language levels, each tying a parser dialect to a label and
 * description looked up from the message bundle when the constants are created. A level can be
 * found from a PSI element's dialect, or from a stored id that falls back to ES5 when unknown. It
 * can also be listed for the settings UI with obsolete entries removed. isAtLeast builds a partial
 * order by recursing through each level's predecessor chain, and the ES5/ES6 compatibility checks
 * are queries on that order.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.psi.PsiElement;
import com.intellij.util.PlatformUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum JSLanguageLevel {
  JS_1_5(JavaScriptSupportLoader.JAVASCRIPT_1_5, "js.language.version.combo.es3"),
  ES5(JavaScriptSupportLoader.JAVASCRIPT_1_5, "js.language.version.combo.es5"),
  JS_1_6(JavaScriptSupportLoader.JAVASCRIPT_1_6, "js.language.version.combo.js16"),
  JS_1_7(JavaScriptSupportLoader.JAVASCRIPT_1_7, "js.language.version.combo.js17"),
  JS_1_8(JavaScriptSupportLoader.JAVASCRIPT_1_8, "js.language.version.combo.js18"),
  JS_1_8_5(JavaScriptSupportLoader.JAVASCRIPT_1_8, "js.language.version.combo.js185"),
  ES6(JavaScriptSupportLoader.ECMA_SCRIPT_6, "js.language.version.combo.es6"),
  JSX(JavaScriptSupportLoader.JSX_HARMONY, "js.language.version.combo.jsx"),
  NASHORN(JavaScriptSupportLoader.NASHORN_JS, "js.language.version.combo.nashorn"),
  FLOW(JavaScriptSupportLoader.FLOW_JS, "js.language.version.combo.flow");

  /**
   * These levels are left out of getVisibleLevels but can still be returned by ofId and ofElement.
   */
  private static Set<JSLanguageLevel> OBSOLETE_LEVELS = ContainerUtil.set(JS_1_6, JS_1_7, JS_1_8);

  private final String myLabel;
  private final String myDescription;
  private final JSLanguageDialect myDialect;

  JSLanguageLevel(@NotNull JSLanguageDialect dialect, String resourceId) {
    // Label and description are resolved once, at enum initialisation; the description key is the
    // resource id plus ".description".
    myLabel = JSBundle.message(resourceId);
    myDescription = JSBundle.message(resourceId + ".description");
    myDialect = dialect;
  }

  /**
   * The localized label is returned here, so UI code that prints a level shows the label; getId
   * supplies the constant name instead.
   */
  public String toString() {
    return myLabel;
  }

  public String getId() {
    // Enum.toString yields the constant name, e.g. "JS_1_8_5", which ofId matches against.
    return super.toString();
  }

  @NotNull
  public JSLanguageDialect getDialect() {
    return myDialect;
  }

  public String getDescription() {
    return myDescription;
  }

  @Nullable
  public static JSLanguageLevel ofElement(@NotNull PsiElement element) {
    JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(element);
    if (dialect != null && dialect.getOptionHolder().isJavaScript()) {
      // Several levels share a dialect (JS_1_5 and ES5, JS_1_8 and JS_1_8_5), and the first in
      // declaration order wins, so a JAVASCRIPT_1_5 element maps to JS_1_5, never ES5.
      for (JSLanguageLevel value : values()) {
        if (value.getDialect() == dialect) return value;
      }
    }
    return null;
  }

  /**
   * Checks whether given language level includes or equal to given parameter level.
   */
  public boolean isAtLeast(@NotNull JSLanguageLevel level) {
    // Each case delegates to its predecessor(s) until it hits the argument or JS_1_5. Trace:
    // FLOW.isAtLeast(ES5) goes to ES6.isAtLeast(ES5), then to ES5.isAtLeast(ES5), which is true.
    // JS_1_8.isAtLeast(ES5) walks JS_1_7, JS_1_6 and JS_1_5 and gives false, while JS_1_8_5
    // reaches ES5 through its second branch.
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
        return ES6.isAtLeast(level);
      case FLOW:
        return ES6.isAtLeast(level) || JSX.isAtLeast(level);
    }
    // Reached only when a constant has no case above; with assertions disabled the answer is
    // false.
    assert false : this + " JSLanguageLevel case is missed";
    return false;
  }

  public boolean isES5Compatible() {
    return isAtLeast(ES5);
  }

  public boolean isES6Compatible() {
    return isAtLeast(ES6);
  }

  public boolean isXmlEnabled() {
    // E4X support is read from the dialect's option holder, not stored per level.
    return getDialect().getOptionHolder().hasFeature(JSLanguageFeature.E4X);
  }

  public static JSLanguageLevel DEFAULT = JSLanguageLevel.ES5;

  @NotNull
  public static JSLanguageLevel ofId(@Nullable String id) {
    for (JSLanguageLevel level : JSLanguageLevel.values()) {
      if (level.getId().equals(id)) return level;
    }
    return DEFAULT;
  }

  @NotNull
  public static List<JSLanguageLevel> getVisibleLevels() {
    List<JSLanguageLevel> result = new ArrayList<>(values().length);
    for (JSLanguageLevel value : values()) {
      // NASHORN is offered only when running in IntelliJ; the obsolete levels are hidden
      // everywhere.
      if (!OBSOLETE_LEVELS.contains(value) && !(!PlatformUtils.isIntelliJ() && value == NASHORN)) {
        result.add(value);
      }
    }
    return result;
  }
}
