// Stand-in for the host: a binary multiply expression of the Thymeleaf expression language; its operands are the nested expressions.
package com.intellij.thymeleaf.lang.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ThymesELBinaryMultiplyExpression extends ThymesElExpression {
  @NotNull
  List<ThymesElExpression> getElExpressionList();
}
