// Stand-in for the host: an expression of several operands joined by one operator, e.g. a join or a set operation (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface SqlNAryExpression extends SqlExpression {
  @NotNull List<SqlExpression> getOperands();

  @Nullable SqlExpression getLOperand();
}
