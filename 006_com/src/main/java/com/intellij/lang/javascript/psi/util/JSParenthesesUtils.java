package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Parentheses around JavaScript expressions: what they hold and whether they are needed. */
public final class JSParenthesesUtils {
  private JSParenthesesUtils() {
  }

  /** The expression inside any number of parentheses; null when a pair holds nothing. */
  @Nullable
  public static JSExpression stripParentheses(@Nullable JSExpression expression) {
    while (expression instanceof JSParenthesizedExpression) {
      expression = ((JSParenthesizedExpression)expression).getInnerExpression();
    }
    return expression;
  }

  /** True when the expression inside can stand in place of the parenthesized one with the same meaning. */
  public static boolean canRemoveParentheses(@NotNull JSParenthesizedExpression expression) {
    JSExpression inner = stripParentheses(expression);
    return inner != null && !JSUtils.isNeedParenthesis(expression, inner);
  }
}
