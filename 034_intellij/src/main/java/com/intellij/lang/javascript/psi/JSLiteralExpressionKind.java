package com.intellij.lang.javascript.psi;

/**
 * What a literal expression holds: null, an XML literal, a template with arguments, or a number
 * written in one of the numeric notations.
 */
public enum JSLiteralExpressionKind {
  NULL,
  XML,
  TEMPLATE_WITH_ARGS,
  /** A decimal integer, e.g. 42 or 0. */
  DEC,
  /** A decimal number with a fraction or an exponent, e.g. 1.5 or 1e3. */
  FLOAT,
  /** A decimal big integer, e.g. 0n. */
  DEC_BIGINT,
  /** A hexadecimal number, e.g. 0x1F. */
  HEX,
  /** A binary number, e.g. 0b101. */
  BIN,
  /** An octal number, e.g. 0o17. */
  OCT,
  /** An octal number in the old notation with a bare leading zero, e.g. 017. */
  OBSOLETE_OCT,
  /** A regular expression, e.g. /a+/. */
  REGEXP,
  TRUE,
  FALSE,
  /** A string in quotes. */
  QUOTED,
  /** A template without substitutions, e.g. `a`. */
  TEMPLATE_NO_ARGS;

  /** Whether the literal is a number in one of the numeric notations. */
  public boolean isNumeric() {
    return this == DEC || this == FLOAT || this == DEC_BIGINT || this == HEX || this == BIN || this == OCT || this == OBSOLETE_OCT;
  }

  /** Whether the literal is a number that names an integer: any numeric kind but a decimal with a fraction or an exponent. */
  public boolean isInteger() {
    return isNumeric() && this != FLOAT;
  }
}
