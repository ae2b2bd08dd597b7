/*
 * Maps the generic then and else branches onto the conditional's own parts.
 */
package com.intellij.lang.javascript.psi;

/** A conditional expression: c ? a : b. */
public interface JSConditionalExpression extends JSExpression, JSThenableElement<JSExpression> {
  @Override
  default JSExpression getThenBranch() {
    // For c ? a : b, this returns a.
    return getThen();
  }

  @Override
  default JSExpression getElseBranch() {
    return getElse();
  }

  JSExpression getCondition();

  JSExpression getThen();

  JSExpression getElse();
}
