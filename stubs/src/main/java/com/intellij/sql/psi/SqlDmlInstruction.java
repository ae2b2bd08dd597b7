// Stand-in for the host: an INSERT, UPDATE, DELETE or MERGE instruction (SQL language engine).
package com.intellij.sql.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SqlDmlInstruction extends SqlElement {
  @Nullable SqlExpression getTargetExpression();

  @NotNull List<SqlReferenceExpression> getTargetColumnReferences();
}
