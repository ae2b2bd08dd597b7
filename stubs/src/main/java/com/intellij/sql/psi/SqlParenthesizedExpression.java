// Stand-in for the host: a parenthesized expression (SQL language engine).
package com.intellij.sql.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface SqlParenthesizedExpression extends SqlExpression {
  @NotNull List<? extends SqlExpression> getExpressionList();

  /** The expression inside the parentheses, if any. */
  default @org.jetbrains.annotations.Nullable SqlExpression getExpression() {
    java.util.List<? extends SqlExpression> list = getExpressionList();
    return list.isEmpty() ? null : list.get(0);
  }
}
