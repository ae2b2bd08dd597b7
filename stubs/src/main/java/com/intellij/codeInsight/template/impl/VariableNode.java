// Stand-in for the host: the value of a template variable, starting from its initial expression.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VariableNode extends Expression {
  private final String myName;
  private final @Nullable Expression myInitialValue;

  public VariableNode(@NotNull String name, @Nullable Expression initialValue) {
    myName = name;
    myInitialValue = initialValue;
  }

  @Override
  public Result calculateResult(ExpressionContext context) {
    return myInitialValue == null ? null : myInitialValue.calculateResult(context);
  }
}
