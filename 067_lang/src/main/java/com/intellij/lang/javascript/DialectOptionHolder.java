/*
 * Holds, for each JavaScript dialect, its capability flags, its language feature set and a lexer
 * factory. The constructor turns the constant's name into boolean flags, some derived from others,
 * then builds an unmodifiable feature set from those flags. It also prepares a lexer constructor
 * that is looked up by name through reflection on first use. Callers query hasFeature,
 * isJavaScript and hasE4XStandard, and each createLexer call builds a new lexer.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lexer.FlexLexer;
import com.intellij.openapi.util.NullableLazyValue;

import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum DialectOptionHolder {
  ECMA_4("ECMA_4"),
  ECMA_6("ECMA_6"),

  JS_1_5("JS_1_5"),
  JS_1_8("JS_1_8"),
  E4X("E4X"),
  JSX("JSX"),

  GWT("GWT"),
  TS("TS"),
  TSX("TSX"),
  NASHORN("NASHORN"),
  FLOW("FLOW"),
  COFFEESCRIPT("COFFEESCRIPT"),
  JS_IN_JADE("JS_IN_JADE"),
  ANGULAR2("ANGULAR2"),


  OTHER("OTHER"),
  ;

  /** The holder of ECMAScript 6 with JSX, as the dialects built on it name it. */
  public static final DialectOptionHolder JS_WITH_JSX = JSX;

  public final boolean isECMA4;

  /**
   * Flags are set in dependency order: isFlow, isNashorn and isTSX are assigned before isECMA6,
   * hasE4X, isTypeScript and isJSX read them. For FLOW this makes isECMA6, hasE4X and isJSX true
   * as well.
   */
  DialectOptionHolder(@NotNull String name) {
    isECMA4 = "ECMA_4".equals(name);
    isGwt = "GWT".equals(name);
    isFlow = "FLOW".equals(name);
    isTSX = "TSX".equals(name);
    isAngular2 = "ANGULAR2".equals(name);
    // Among the constants only JS_1_8 matches these version checks, so it alone gets all three
    // JavaScript 1.x flags.
    isJavaScript1_6_OrHigher = "JS_1_6".equals(name) || "JS_1_7".equals(name) || "JS_1_8".equals(name);
    isJavaScript1_7_OrHigher = "JS_1_7".equals(name) || "JS_1_8".equals(name);
    isJavaScript1_8_OrHigher = "JS_1_8".equals(name);
    isNashorn = "NASHORN".equals(name);
    isECMA6 = "ECMA_6".equals(name) || "JSX".equals(name) || "JS_IN_JADE".equals(name) || isFlow || isNashorn;
    hasE4X = isJavaScript1_6_OrHigher || "E4X".equals(name) || "JSX".equals(name) || isFlow || isTSX;
    // ANGULAR2 counts as TypeScript here, so isJavaScript returns false for it even though its
    // feature set ends up empty.
    isTypeScript = "TS".equals(name) || isTSX || isAngular2;
    isCoffeeScript = "COFFEESCRIPT".equals(name);
    isJSX = isTSX || isFlow || "JSX".equals(name) || isCoffeeScript;
    // Must run after every flag above is assigned, because defineFeatures reads them; if moved
    // earlier it would see false for any flag not yet set.
    myFeatures = defineFeatures();
    myLexerClass = new NullableLazyValue<>() {
      @Override
      protected @Nullable Constructor compute() {
        // No lexer class is looked up for COFFEESCRIPT and ANGULAR2, so createLexer fails its
        // assert for them.
        if (isCoffeeScript || isAngular2) return null;
        try {
          // Resolved once, on first use: for ECMA_6 it loads
          // com.intellij.lang.javascript._ECMA_6Lexer and takes its (Reader, boolean) constructor.
          // A missing class or constructor surfaces as a RuntimeException at the first createLexer
          // call.
          return Class.forName("com.intellij.lang.javascript._" + name + "Lexer").getConstructor(Reader.class, boolean.class);
        }
        catch (ClassNotFoundException | NoSuchMethodException e) {
          throw new RuntimeException(e);
        }
      }
    };
  }

  /**
   * Among the constants only JS_1_8 sets this.
   */
  private final boolean isJavaScript1_6_OrHigher;
  private final boolean hasE4X;
  private final boolean isJavaScript1_7_OrHigher;
  private final boolean isJavaScript1_8_OrHigher;
  public final boolean isGwt;
  public final boolean isECMA6;
  public final boolean isTypeScript;
  public final boolean isNashorn;
  public final boolean isFlow;
  public final boolean isTSX;
  public final boolean isJSX;
  public final boolean isCoffeeScript;
  public final boolean isAngular2;
  private final Set<JSLanguageFeature> myFeatures;
  private final NullableLazyValue<Constructor> myLexerClass;

  /**
   * Each rule reads flags set in the constructor and adds the features for the dialects that
   * match; ACCESSORS is added unconditionally, yet ANGULAR2 still ends up empty.
   */
  @SuppressWarnings("SimplifiableIfStatement")
  private Set<JSLanguageFeature> defineFeatures() {
    EnumSet<JSLanguageFeature> features = EnumSet.noneOf(JSLanguageFeature.class);
    if (hasE4X || isJavaScript1_6_OrHigher || isECMA4) features.add(JSLanguageFeature.E4X);

    if (isJavaScript1_6_OrHigher || isECMA4 || isNashorn) features.add(JSLanguageFeature.FOR_EACH);

    if (isECMA6 || isTypeScript) features.add(JSLanguageFeature.FOR_OF);
    if (isJavaScript1_7_OrHigher || isECMA6 || isTypeScript) {
      features.add(JSLanguageFeature.LET_DEFINITIONS);
      features.add(JSLanguageFeature.CONST_DEFINITIONS);
    }
    // NASHORN has isECMA6 set, so rules like this one exclude it explicitly; it still gets FOR_OF,
    // LET/CONST, destructuring, arrow functions and string templates from the rules that do not.
    if (isJavaScript1_7_OrHigher || (isECMA6 && !isNashorn) || isTypeScript) features.add(JSLanguageFeature.YIELD_GENERATORS);
    if (isJavaScript1_7_OrHigher || (isECMA6 && !isNashorn)) features.add(JSLanguageFeature.ARRAY_COMPREHENSIONS);
    if (isJavaScript1_7_OrHigher) features.add(JSLanguageFeature.LET_SCOPE);
    if (isJavaScript1_7_OrHigher || isECMA6 || isTypeScript) features.add(JSLanguageFeature.DESTRUCTURING_ASSIGNMENT);
    if (isJavaScript1_7_OrHigher || isECMA6 || isTypeScript) features.add(JSLanguageFeature.DESTRUCTURING_PARAMETERS);

    if (isJavaScript1_8_OrHigher || isNashorn) features.add(JSLanguageFeature.EXPRESSION_CLOSURES);
    if (isJavaScript1_8_OrHigher) features.add(JSLanguageFeature.GENERATOR_EXPRESSIONS);

    features.add(JSLanguageFeature.ACCESSORS);

    if (isECMA6 || isTypeScript) features.add(JSLanguageFeature.ARROW_FUNCTIONS);

    if (isECMA4 || isECMA6 || isTypeScript) features.add(JSLanguageFeature.REST_PARAMETERS);

    if (isTypeScript || isFlow) features.add(JSLanguageFeature.GENERICS);

    if ((isECMA6 && !isNashorn) || isTypeScript) features.add(JSLanguageFeature.IMPORT_DECLARATIONS);
    if ((isECMA6 && !isNashorn) || isTypeScript) features.add(JSLanguageFeature.EXPORT_DECLARATIONS);

    if (isECMA4 || isTypeScript || (isECMA6 && !isNashorn)) features.add(JSLanguageFeature.CLASSES);

    if ((isECMA6 && !isNashorn) || isTypeScript) {
      features.add(JSLanguageFeature.ANNOTATIONS);
      features.add(JSLanguageFeature.ASYNC_AWAIT);
      features.add(JSLanguageFeature.SHORTHAND_PROPERTY_NAMES);
      features.add(JSLanguageFeature.COMPUTED_PROPERTY_NAMES);
      features.add(JSLanguageFeature.METHOD_DEFINITION_SHORTHANDS);
    }

    if (isECMA6  || isTypeScript) {
      features.add(JSLanguageFeature.BINARY_AND_OCTAL_LITERALS);
      features.add(JSLanguageFeature.STRING_TEMPLATES);
    }
    if (isECMA6 && !isNashorn) {
      features.add(JSLanguageFeature.BIND_EXPRESSIONS);
      features.add(JSLanguageFeature.UNICODE_ESCAPES_WITH_BRACES);
    }

    if (isFlow || isTypeScript || isECMA4) {
      features.add(JSLanguageFeature.TYPES);
      features.add(JSLanguageFeature.INTERFACES);
    }

    if (isFlow || isTypeScript || (isECMA6 && !isNashorn)) {
      features.add(JSLanguageFeature.TRAILING_FUNCTION_COMMA);
      features.add(JSLanguageFeature.OPTIONAL_CATCH_BINDING);
    }

    // FLOW also has isECMA6, so it gets private sharp syntax, throw, decorator and pipe
    // expressions, but not BIG_INT or optional chaining.
    if (isECMA6 && !isNashorn) {
      if (!isFlow) {
        features.add(JSLanguageFeature.BIG_INT);
        features.add(JSLanguageFeature.OPTIONAL_CHAINING_OPERATOR);
      }
      features.add(JSLanguageFeature.PRIVATE_SHARP_SYNTAX);
      features.add(JSLanguageFeature.THROW_EXPRESSIONS);
      features.add(JSLanguageFeature.DECORATOR_DECLARATIONS);
      features.add(JSLanguageFeature.PIPE_EXPRESSIONS);
    }
    // TypeScript dialects have isECMA6 false, so BIG_INT and PRIVATE_SHARP_SYNTAX are granted to
    // them here.
    if (isTypeScript) {
      features.add(JSLanguageFeature.BIG_INT);
      features.add(JSLanguageFeature.PRIVATE_SHARP_SYNTAX);
    }
    if (isTypeScript || isECMA4) {
      features.add(JSLanguageFeature.VISIBILITY_MODIFIERS);
    }
    if (isAngular2) {
      features.clear(); // Angular 2 does not define any language features.
    }
    // Wrapped unmodifiable so no caller can change the set shared by the constant.
    return Collections.unmodifiableSet(features);
  }

  public boolean hasFeature(@NotNull JSLanguageFeature feature) {
    return myFeatures.contains(feature);
  }

  public boolean isJavaScript() {
    // False for ECMA_4, OTHER and every dialect with isTypeScript (TS, TSX, ANGULAR2); true for
    // the rest, including FLOW and COFFEESCRIPT.
    return !(this == ECMA_4 || isTypeScript || this == OTHER);
  }

  public boolean hasE4XStandard() {
    // Narrower than hasE4X: among the constants only ECMA_4 and JS_1_8 qualify, while E4X, JSX,
    // FLOW and TSX have hasE4X yet return false here.
    return isECMA4 || isJavaScript1_6_OrHigher;
  }

  @NotNull
  public FlexLexer createLexer(boolean highlightingMode) {
    try {
      // Each call creates a new lexer, passing null as its Reader argument.
      Constructor constructor = myLexerClass.getValue();
      assert constructor != null: "No lexer constructor for " + name();
      return (FlexLexer)constructor.newInstance(null, highlightingMode);
    }
    catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }
}
