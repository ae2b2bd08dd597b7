// Stand-in for the host: a binary condition expression of the Thymeleaf expression language; its operands are the nested expressions.
package com.intellij.thymeleaf.lang.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ThymesELBinaryConditionExpression extends ThymesElExpression {
  @NotNull
  List<ThymesElExpression> getElExpressionList();
}
