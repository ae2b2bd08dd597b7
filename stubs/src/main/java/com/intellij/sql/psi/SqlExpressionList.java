// Stand-in for the host: a comma-separated list of expressions (SQL language engine).
package com.intellij.sql.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface SqlExpressionList extends SqlElement {
  @NotNull List<? extends SqlExpression> getExpressionList();
}
