package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/** A literal: a string, number, boolean, null, regular expression or template. */
public interface JSLiteralExpression extends JSExpression {
  /** The value: a Boolean, a String (without its quotes), a Double, or null (for null and what is not parsed). */
  @Nullable
  Object getValue();

  /** True for true and false. */
  boolean isBooleanLiteral();

  /** True for the null literal. */
  default boolean isNullLiteral() {
    return "null".equals(getText());
  }

  default boolean isNumericLiteral() {
    return getValue() instanceof Number;
  }

  /** True for a string in quotes. */
  boolean isQuotedLiteral();

  /** True for a regular expression literal, whose text starts with a slash. */
  default boolean isRegExpLiteral() {
    String text = getText();
    return text != null && text.startsWith("/");
  }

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

  /** What the literal holds, read from its text. */
  default JSLiteralExpressionKind getExpressionKind(boolean ignored) {
    String text = getText();
    if (isBooleanLiteral()) return "true".equals(text) ? JSLiteralExpressionKind.TRUE : JSLiteralExpressionKind.FALSE;
    if (isQuotedLiteral()) return JSLiteralExpressionKind.QUOTED;
    if (text == null || text.isEmpty() || "null".equals(text)) return JSLiteralExpressionKind.NULL;
    if (text.startsWith("`")) return text.contains("${") ? JSLiteralExpressionKind.TEMPLATE_WITH_ARGS : JSLiteralExpressionKind.TEMPLATE_NO_ARGS;
    if (isRegExpLiteral()) return JSLiteralExpressionKind.REGEXP;
    if (text.startsWith("<")) return JSLiteralExpressionKind.XML;
    if (!Character.isDigit(text.charAt(0)) && text.charAt(0) != '.') return JSLiteralExpressionKind.NULL;
    String lower = text.toLowerCase(java.util.Locale.ROOT);
    if (lower.endsWith("n")) return JSLiteralExpressionKind.DEC_BIGINT;
    if (lower.startsWith("0x")) return JSLiteralExpressionKind.HEX;
    if (lower.startsWith("0b")) return JSLiteralExpressionKind.BIN;
    if (lower.startsWith("0o")) return JSLiteralExpressionKind.OCT;
    if (lower.length() > 1 && lower.charAt(0) == '0' && Character.isDigit(lower.charAt(1))) return JSLiteralExpressionKind.OBSOLETE_OCT;
    if (lower.indexOf('.') >= 0 || lower.indexOf('e') >= 0) return JSLiteralExpressionKind.FLOAT;
    return JSLiteralExpressionKind.DEC;
  }

  /** True for a big integer, e.g. 10n. */
  default boolean isBigInteger() {
    return getExpressionKind(false) == JSLiteralExpressionKind.DEC_BIGINT;
  }

  /** The string without its quotes, or null when this is no string. */
  @Nullable
  default String getStringValue() {
    Object value = getValue();
    return value instanceof String ? (String)value : null;
  }
}
