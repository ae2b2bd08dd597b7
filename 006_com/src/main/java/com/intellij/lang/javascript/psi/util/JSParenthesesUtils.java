package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCommaExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAssertion;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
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
    return inner != null && !JSUtils.isNeedParenthesis(expression, inner) && !isNeededToTakeAway(expression, inner);
  }

  /**
   * Parentheses that putting the inner expression in another's place would not add, but whose loss changes or breaks the code:
   * 'n' + (a + b) (+ joins strings, which is no associative operation), (2 ** 3) ** 2 and (a ? b : c) ? 1 : 2 (both group to
   * the right), -(-1) (the operators run together), (1).toString() (the dot would be the number's), (<T>x).y (the cast would take
   * x.y), a comma expression where one value stands, () => ({}) (the braces would be the body), (a ?? b) || c (?? mixes with
   * || and && only in parentheses), new (f())() (the call's parentheses would be new's), and a statement that would start with {.
   */
  private static boolean isNeededToTakeAway(@NotNull JSParenthesizedExpression expression, @NotNull JSExpression inner) {
    PsiElement parent = expression.getParent();
    IElementType sign = parent instanceof JSBinaryExpression ? ((JSBinaryExpression)parent).getOperationSign() : null;
    IElementType innerSign = inner instanceof JSBinaryExpression ? ((JSBinaryExpression)inner).getOperationSign() : null;
    JSExpressionStatement statement = PsiTreeUtil.getParentOfType(expression, JSExpressionStatement.class);
    return sign == JSTokenTypes.PLUS && innerSign == JSTokenTypes.PLUS && ((JSBinaryExpression)parent).getROperand() == expression ||
           sign == JSTokenTypes.MULTMULT && innerSign == JSTokenTypes.MULTMULT && ((JSBinaryExpression)parent).getLOperand() == expression ||
           parent instanceof JSConditionalExpression && inner instanceof JSConditionalExpression &&
           ((JSConditionalExpression)parent).getCondition() == expression ||
           parent instanceof JSPrefixExpression && inner.getText().startsWith(parent.getFirstChild().getText()) ||
           parent instanceof JSReferenceExpression && (inner instanceof JSLiteralExpression && ((JSLiteralExpression)inner).isNumericLiteral() ||
                                                       inner instanceof TypeScriptTypeAssertion) ||
           inner instanceof JSCommaExpression && !(parent instanceof JSExpressionStatement || parent instanceof JSCommaExpression) ||
           parent instanceof JSFunctionExpression && inner instanceof JSObjectLiteralExpression ||
           (sign == JSTokenTypes.OROR || sign == JSTokenTypes.ANDAND) && innerSign == JSTokenTypes.QUEST_QUEST ||
           parent instanceof JSNewExpression && PsiTreeUtil.findChildOfType(expression, JSCallExpression.class) != null ||
           statement != null && inner.getText().startsWith("{") && PsiTreeUtil.getDeepestFirst(statement) == expression.getFirstChild();
  }
}
