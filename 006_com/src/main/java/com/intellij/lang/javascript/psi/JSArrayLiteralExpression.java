package com.intellij.lang.javascript.psi;

/** An array literal: [a, b]. */
public interface JSArrayLiteralExpression extends JSExpression {
  JSExpression[] getExpressions();

  /** True for [] (no elements). */
  /** The elements, in order. */
  default java.util.stream.Stream<JSExpression> getExpressionStream() {
    return java.util.Arrays.stream(getExpressions());
  }

  default boolean isEmpty() {
    return getExpressions().length == 0;
  }
}
