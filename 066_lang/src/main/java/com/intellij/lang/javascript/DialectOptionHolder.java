/*
 * Each constant describes a JavaScript dialect by its own name string. The constructor turns that
 * name into boolean flags, where the JS 1.x flags nest so that 1.8 implies 1.7, which implies 1.6.
 * It then derives the dialect's language features from those flags once, as an immutable set.
 * Callers ask hasFeature or isJavaScript, and neither answer changes after construction.
 */
package com.intellij.lang.javascript;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

public enum DialectOptionHolder {
  ECMA_4("ECMA_4"),
  ECMA_6("ECMA_6"),
  JS_1_5("JS_1_5"),
  JS_1_6("JS_1_6"),
  JS_1_7("JS_1_7"),
  JS_1_8("JS_1_8"),
  E4X("E4X"),
  JSX("JSX"),
  GWT("GWT"),
  APPLE_JS("APPLE_JS"),
  TS("TS"),
  NASHORN("NASHORN"),
  OTHER("OTHER");

  public final boolean isECMA4;
  private final boolean isJavaScript1_6_OrHigher;
  private final boolean hasE4X;
  private final boolean isJavaScript1_7_OrHigher;
  private final boolean isJavaScript1_8_OrHigher;
  public final boolean isGwt;
  public final boolean isAppleJS;
  public final boolean isECMA6;
  public final boolean isTypeScript;
  public final boolean isNashorn;
  private final ImmutableSet<JSLanguageFeature> myFeatures;

  DialectOptionHolder(@NotNull String name) {
    // must be before any 'hasFeature' calls
    isECMA4 = "ECMA_4".equals(name);
    isGwt = "GWT".equals(name);

    // The version flags cascade: JS_1_8 sets all three, JS_1_7 sets the 1.7 and 1.6 flags, and
    // JS_1_6 sets only the 1.6 one.
    isJavaScript1_8_OrHigher = "JS_1_8".equals(name);
    isJavaScript1_7_OrHigher = isJavaScript1_8_OrHigher || "JS_1_7".equals(name);
    isJavaScript1_6_OrHigher = isJavaScript1_7_OrHigher || "JS_1_6".equals(name);
    // True for JS_1_6, JS_1_7, JS_1_8, E4X and JSX.
    hasE4X = isJavaScript1_6_OrHigher || "E4X".equals(name)
             || "JSX".equals(name);
    isAppleJS = "APPLE_JS".equals(name);

    isECMA6 = "ECMA_6".equals(name) || "JSX".equals(name) || "ATS".equals(name);
    isTypeScript = "TS".equals(name);
    isNashorn = "NASHORN".equals(name);

    // Must come after every flag is assigned, because defineFeatures reads them and a final field
    // that is not yet assigned reads as false.
    myFeatures = defineFeatures();
  }

  /**
   * Starts from an empty set and adds each feature whose flag test holds; for example, JS_1_8 ends
   * with E4X, FOR_EACH, LET_DEFINITIONS, YIELD_GENERATORS, ARRAY_COMPREHENSIONS, LET_SCOPE,
   * DESTRUCTURING_ASSIGNMENT, EXPRESSION_CLOSURES, GENERATOR_EXPRESSIONS and ACCESSORS.
   */
  private ImmutableSet<JSLanguageFeature> defineFeatures() {
    EnumSet<JSLanguageFeature> features = EnumSet.noneOf(JSLanguageFeature.class);

    if (hasE4X || isJavaScript1_6_OrHigher || isECMA4) {
      features.add(JSLanguageFeature.E4X);
    }

    if (isJavaScript1_6_OrHigher || isECMA4 || isNashorn) {
      features.add(JSLanguageFeature.FOR_EACH);
    }

    if (isJavaScript1_7_OrHigher || isECMA6) {
      features.add(JSLanguageFeature.LET_DEFINITIONS);
    }

    if (isJavaScript1_7_OrHigher || isECMA6) {
      features.add(JSLanguageFeature.YIELD_GENERATORS);
    }

    if (isJavaScript1_7_OrHigher || isECMA6) {
      features.add(JSLanguageFeature.ARRAY_COMPREHENSIONS);
    }

    // Only JS_1_7 and JS_1_8 get LET_SCOPE; ECMA_6 gets let definitions but not this feature.
    if (isJavaScript1_7_OrHigher) {
      features.add(JSLanguageFeature.LET_SCOPE);
    }

    if (isJavaScript1_7_OrHigher || isECMA6) {
      features.add(JSLanguageFeature.DESTRUCTURING_ASSIGNMENT);
    }

    if (isJavaScript1_8_OrHigher || isNashorn) {
      features.add(JSLanguageFeature.EXPRESSION_CLOSURES);
    }

    if (isJavaScript1_8_OrHigher) {
      features.add(JSLanguageFeature.GENERATOR_EXPRESSIONS);
    }

    // Added unconditionally, so OTHER, JS_1_5, GWT and APPLE_JS end up with ACCESSORS as their
    // only feature.
    features.add(JSLanguageFeature.ACCESSORS);

    if (isECMA6 || isTypeScript) {
      features.add(JSLanguageFeature.ARROW_FUNCTIONS);
    }

    if (isECMA4 || isECMA6 || isTypeScript) {
      features.add(JSLanguageFeature.REST_PARAMETERS);
    }

    if (isTypeScript) {
      features.add(JSLanguageFeature.GENERICS);
    }

    if (isECMA6 || isTypeScript) {
      features.add(JSLanguageFeature.IMPORT_DECLARATIONS);
    }

    // Unlike import declarations, export declarations are not given to TS.
    if (isECMA6) {
      features.add(JSLanguageFeature.EXPORT_DECLARATIONS);
    }

    if (isECMA4 || isTypeScript || isECMA6) {
      features.add(JSLanguageFeature.CLASSES);
    }

    if (isTypeScript || isECMA6) {
      features.add(JSLanguageFeature.ANNOTATIONS);
    }

    // The result is an unmodifiable enum-based set, so hasFeature is a plain membership test.
    return Sets.immutableEnumSet(features);
  }

  public boolean hasFeature(@NotNull JSLanguageFeature feature) {
    return myFeatures.contains(feature);
  }

  /**
   * True for JS_1_5 through JS_1_8, E4X, JSX and NASHORN; ECMA_4, ECMA_6, TS, GWT, APPLE_JS and
   * OTHER give false.
   */
  public boolean isJavaScript() {
    return this == JS_1_5 || this == E4X || this == JSX || this == NASHORN || isJavaScript1_6_OrHigher;
  }
}
