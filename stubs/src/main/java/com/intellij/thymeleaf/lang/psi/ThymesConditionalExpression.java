// Stand-in for the host: a conditional expression of the Thymeleaf expression language; its operands are the nested expressions.
package com.intellij.thymeleaf.lang.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ThymesConditionalExpression extends ThymesElExpression {
  @NotNull
  List<ThymesElExpression> getElExpressionList();
}
