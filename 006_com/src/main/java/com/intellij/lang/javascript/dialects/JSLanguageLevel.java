/*
 * Defines the selectable JavaScript language levels, each tied to a parser dialect and to a
 * localized label and description taken from the message bundle. ofId turns a stored identifier
 * back into a level, mapping retired identifiers through a fixed table and unknown ones to the
 * default. ofElement works out the level in effect for a PSI element from its dialect and the
 * configured level. isAtLeast encodes which levels build on which, and getVisibleLevels filters
 * the constants down to a visible subset.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.psi.PsiElement;
import com.intellij.util.PlatformUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public enum JSLanguageLevel {
  ES5(JavaScriptSupportLoader.JAVASCRIPT_1_5, "js.language.version.combo.es5"),
  JS_1_8_5(JavaScriptSupportLoader.JAVASCRIPT_1_8, "js.language.version.combo.js185"),
  ES6(JavaScriptSupportLoader.ECMA_SCRIPT_6, "js.language.version.combo.es6"),
  JSX(JavaScriptSupportLoader.JSX_HARMONY, "js.language.version.combo.jsx"),
  NASHORN(JavaScriptSupportLoader.NASHORN_JS, "js.language.version.combo.nashorn"),
  FLOW(JavaScriptSupportLoader.FLOW_JS, "js.language.version.combo.flow");

  /**
   * Retired identifiers mapped to their replacements, consulted only after no current constant
   * name matches; for example "JS_1_7" becomes JS_1_8_5.
   */
  private static final Map<String, JSLanguageLevel> OBSOLETE_LEVELS = ContainerUtil
    .<String, JSLanguageLevel>immutableMapBuilder()
    .put("JS_1_5", ES5)
    .put("JS_1_6", JS_1_8_5)
    .put("JS_1_7", JS_1_8_5)
    .put("JS_1_8", JS_1_8_5)
    .build();

  /**
   * The fallback ofId returns for any identifier that neither a constant nor the retired table
   * recognizes.
   */
  public static final JSLanguageLevel DEFAULT = ES6;

  private final String myLabel;
  private final String myDescription;
  private final JSLanguageDialect myDialect;

  JSLanguageLevel(@NotNull JSLanguageDialect dialect, @PropertyKey(resourceBundle = "messages.JavaScriptBundle") String key) {
    // The label and description are resolved once, when the enum initializes, from the key and
    // from the key plus ".description".
    myLabel = JavaScriptBundle.message(key);
    myDescription = JavaScriptBundle.message(key + ".description");
    myDialect = dialect;
  }

  @Override
  public String toString() {
    // This returns the localized label, so code that needs the stable identifier must call getId
    // instead.
    return myLabel;
  }

  public String getId() {
    // Enum.toString gives the constant name, for example "ES6", which is what ofId matches
    // against.
    return super.toString();
  }

  @NotNull
  public JSLanguageDialect getDialect() {
    JSLanguageDialect myDialect = this.myDialect;
    return myDialect;
  }

  public String getDescription() {
    return myDescription;
  }

  @Nullable
  public static JSLanguageLevel ofElement(@NotNull final PsiElement element) {
    JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(element);
    // A level is computed only for dialects whose option holder reports plain JavaScript; every
    // other dialect yields null.
    if (dialect != null && dialect.getOptionHolder().isJavaScript()) {
      JSLanguageLevel configuredLevel = DialectDetector.getConfiguredJSLevel(element.getContainingFile(), element.getProject());
      // The configured level wins when its dialect covers the element's dialect. Otherwise the
      // first constant in declaration order with exactly that dialect is returned, and null if
      // none has it.
      if (configuredLevel.getDialect().isAtLeast(dialect)) {
        return configuredLevel;
      }
      for (JSLanguageLevel level : values()) {
        if (level.getDialect() == dialect) {
          return level;
        }
      }
    }
    return null;
  }

  /**
   * Directional check if {@code level} is compatible with ours.
   */
  public boolean isAtLeast(@NotNull JSLanguageLevel level) {
    // Each level counts as compatible with itself.
    if (level == this) {
      return true;
    }
    // Each level delegates to the level it builds on, so the check walks down the chain. For
    // example, JSX.isAtLeast(ES5) calls ES6.isAtLeast(ES5), which calls ES5.isAtLeast(ES5) and
    // returns true. ES5.isAtLeast(ES6) is false, and because JS_1_8_5 and ES6 both build only on
    // ES5, neither is at least the other.
    switch (this) {
      case ES5: return false;
      case JS_1_8_5: return ES5.isAtLeast(level);
      case ES6: return ES5.isAtLeast(level);
      case JSX: return ES6.isAtLeast(level);
      case NASHORN: return ES6.isAtLeast(level);
      case FLOW: return ES6.isAtLeast(level) || JSX.isAtLeast(level);
      default:
        // All current constants are handled above. Without assertions enabled, an unhandled
        // constant falls through and returns false.
        assert false : this + " JSLanguageLevel case is missed";
    }
    return false;
  }

  public boolean isES5Compatible() {
    return isAtLeast(ES5);
  }

  public boolean isES6Compatible() {
    return isAtLeast(ES6);
  }

  public boolean isXmlEnabled() {
    // XML support is read from the dialect's feature set rather than from the level itself.
    return getDialect().getOptionHolder().hasFeature(JSLanguageFeature.E4X);
  }

  @NotNull
  public static JSLanguageLevel ofId(@Nullable String id) {
    for (JSLanguageLevel level : values()) {
      // Current constant names are matched first, case-sensitively.
      if (level.getId().equals(id)) {
        return level;
      }
    }
    // For example, "JS_1_6" gives JS_1_8_5, and an unrecognized identifier gives DEFAULT, which is
    // ES6.
    JSLanguageLevel languageLevel = OBSOLETE_LEVELS.getOrDefault(id, DEFAULT);
    return languageLevel;
  }

  @NotNull
  public static List<JSLanguageLevel> getVisibleLevels() {
    List<JSLanguageLevel> levels = new ArrayList<JSLanguageLevel>(values().length);
    for (JSLanguageLevel level : values()) {
      // JS_1_8_5 is always left out of this list, although ofId can still return it.
      if (level == JS_1_8_5) {
        continue;
      }
      // NASHORN is included only when the running platform is IntelliJ. The remaining levels keep
      // their declaration order.
      if (PlatformUtils.isIntelliJ() || level != NASHORN) {
        levels.add(level);
      }
    }
    return levels;
  }
}
