/*
 * Offers static name checks for plain JavaScript: identifier names go through one shared validator
 * instance built with the base dialect options, and property names go to JSSymbolUtil.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.index.JSSymbolUtil;

import org.jetbrains.annotations.NotNull;

public class BasicJavascriptNamesValidator extends JSNamesValidator {
  private static final JSNamesValidator DEFAULT_INSTANCE = new BasicJavascriptNamesValidator();

  public BasicJavascriptNamesValidator() {
    super(JavascriptLanguage.DIALECT_OPTION_HOLDER);
  }

  public static boolean isProperty(@NotNull String name) {
    return JSSymbolUtil.isValidPropertyName(name);
  }

  public static boolean isIdentifierName(@NotNull String name) {
    return DEFAULT_INSTANCE.isToken(name, JSKeywordSets.IDENTIFIER_NAMES);
  }

  public static boolean isUnqualifiedType(@NotNull String name) {
    // The wildcard "*" is accepted as a type name even though it fails the property name check.
    return "*".equals(name) || isProperty(name);
  }
}
