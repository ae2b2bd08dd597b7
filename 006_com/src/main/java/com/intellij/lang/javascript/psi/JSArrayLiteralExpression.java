package com.intellij.lang.javascript.psi;

/** An array literal: [a, b]. */
public interface JSArrayLiteralExpression extends JSExpression {
  JSExpression[] getExpressions();

  /** True for [] (no elements). */
  /** The elements, in order. */
  default java.util.stream.Stream<JSExpression> getExpressionStream() {
    return java.util.Arrays.stream(getExpressions());
  }

  /** The position of the element, or -1. */
  default int indexOf(JSExpression element) {
    return com.intellij.util.ArrayUtil.indexOf(getExpressions(), element);
  }

  default boolean isEmpty() {
    return getExpressions().length == 0;
  }
}
