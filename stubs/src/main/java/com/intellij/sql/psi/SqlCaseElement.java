// Stand-in for the host: a CASE expression or statement (SQL language engine).
package com.intellij.sql.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SqlCaseElement extends SqlElement {
  /** The subject after CASE, if any. */
  @Nullable SqlExpression getExpression();

  @NotNull List<? extends SqlClause> getBranches();
}
