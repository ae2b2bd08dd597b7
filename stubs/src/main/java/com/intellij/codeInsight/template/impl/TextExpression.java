// Stand-in for the host: a live-template variable whose value is fixed text.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import org.jetbrains.annotations.NotNull;

/**
 * Gives the fixed string as a TextResult for both the full and the quick result.
 */
public class TextExpression extends Expression {
  private final String myString;

  public TextExpression(@NotNull String string) {
    myString = string;
  }

  @Override
  public Result calculateResult(ExpressionContext context) {
    return new TextResult(myString);
  }

  @Override
  public Result calculateQuickResult(ExpressionContext context) {
    return calculateResult(context);
  }
}
