package com.intellij.lang.javascript.psi;

/** An access by index or computed name: {@code a[b]}. */
public interface JSIndexedPropertyAccessExpression extends JSExpression, JSElvisOwner {
  /** The expression before the brackets. */
  JSExpression getQualifier();

  /** The expression before the brackets, as {@link #getQualifier()} (the name some callers use). */
  default JSExpression getQualifier_2() {
    return getQualifier();
  }

  /** The expression between the brackets. */
  JSExpression getIndexExpression();
}
