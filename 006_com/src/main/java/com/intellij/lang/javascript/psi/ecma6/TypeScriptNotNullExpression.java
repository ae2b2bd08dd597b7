/*
 * Exposes the operand of a postfix non-null assertion in the syntax tree.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSExpression;

/** A non-null assertion: 'expr!'. */
public interface TypeScriptNotNullExpression extends JSExpression {
  /**
   * The expression written before the '!'.
   */
  JSExpression getExpression();
}
