/*
 * Folds an expression tree bottom-up in one stateless method: each operand is folded before its
 * operator is looked at, so a null from any leaf or any unsupported node passes up to the root as
 * null.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.Nullable;

public final class ExpressionUtil {
  private ExpressionUtil() {
  }

  /**
   * The value of an expression made of literals, parentheses, {@code !}, {@code &&}, {@code ||} and the equality
   * operators, as {@link JSLiteralExpression#getValue()} gives it; null where the expression is not constant.
   */
  @Nullable
  public static Object computeConstantExpression(@Nullable JSExpression expression) {
    if (expression instanceof JSParenthesizedExpression) {
      return computeConstantExpression(((JSParenthesizedExpression)expression).getInnerExpression());
    }
    if (expression instanceof JSLiteralExpression) {
      return ((JSLiteralExpression)expression).getValue();
    }
    if (expression instanceof JSPrefixExpression && ((JSPrefixExpression)expression).getOperationSign() == JSTokenTypes.EXCL) {
      Object value = computeConstantExpression(((JSPrefixExpression)expression).getExpression());
      // Only a Boolean is negated; for example, !0 or !"a" gives null rather than a truthiness
      // result.
      return value instanceof Boolean ? !(Boolean)value : null;
    }
    if (!(expression instanceof JSBinaryExpression)) return null;
    JSBinaryExpression binary = (JSBinaryExpression)expression;
    IElementType sign = binary.getOperationSign();
    // Both sides are folded before the sign is checked, so an unsupported operator such as + still
    // recurses into both operands and then falls through to the final null.
    Object left = computeConstantExpression(binary.getLOperand());
    Object right = computeConstantExpression(binary.getROperand());
    if (left == null || right == null) return null;
    if (left instanceof Boolean && right instanceof Boolean) {
      // The && and || operators fold only for two Booleans; true && 1 falls through to the
      // equality checks and then returns null.
      if (sign == JSTokenTypes.ANDAND) return (Boolean)left && (Boolean)right;
      if (sign == JSTokenTypes.OROR) return (Boolean)left || (Boolean)right;
    }
    // == and != convert between types; they are folded only for values of one type.
    boolean sameType = left.getClass() == right.getClass();
    // The === operator compares with equals whatever the classes are, so a number against a string
    // gives false; == with the same pair gives null, because its classes differ.
    if (sign == JSTokenTypes.EQEQEQ || sign == JSTokenTypes.EQEQ && sameType) return left.equals(right);
    // This mirrors the line above: !== always folds, and != folds only when both values share one
    // class.
    if (sign == JSTokenTypes.NEQEQ || sign == JSTokenTypes.NE && sameType) return !left.equals(right);
    return null;
  }
}
