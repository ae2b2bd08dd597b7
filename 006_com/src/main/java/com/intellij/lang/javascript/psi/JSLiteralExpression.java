package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/** A literal: a string, number, boolean, null, regular expression or template. */
public interface JSLiteralExpression extends JSExpression {
  /** The value: a Boolean, a String (without its quotes), a Double, or null (for null and what is not parsed). */
  @Nullable
  Object getValue();

  /** True for true and false. */
  boolean isBooleanLiteral();

  /** True for a string in quotes. */
  boolean isQuotedLiteral();

  /** True for a string literal. */
  default boolean isStringLiteral() {
    return getValue() instanceof String;
  }

  /** The property name the literal stands for as a key: a string's value or a number's text, otherwise null. */
  @Nullable
  default String getValueAsPropertyName() {
    Object value = getValue();
    return value instanceof String ? (String)value : value instanceof Double ? getText() : null;
  }

  /** The value that matters for references in the literal: a string's value without its quotes, otherwise null. */
  @Nullable
  default String getSignificantValue() {
    return getStringValue();
  }

  /** The string without its quotes, or null when this is no string. */
  @Nullable
  default String getStringValue() {
    Object value = getValue();
    return value instanceof String ? (String)value : null;
  }
}
