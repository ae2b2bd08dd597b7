package com.intellij.lang.javascript.psi;

/** An access by index or computed name: {@code a[b]}. */
public interface JSIndexedPropertyAccessExpression extends JSExpression, JSElvisOwner {
  /** Whether the access is written with ?. (a?.[b]). */
  @Override
  default boolean isElvis() {
    return getNode().findChildByType(com.intellij.lang.javascript.JSTokenTypes.ELVIS) != null;
  }

  /** The expression before the brackets. */
  JSExpression getQualifier();

  /** The expression before the brackets, as {@link #getQualifier()} (the name some callers use). */
  default JSExpression getQualifier_2() {
    return getQualifier();
  }

  /** The expression between the brackets. */
  JSExpression getIndexExpression();
}
