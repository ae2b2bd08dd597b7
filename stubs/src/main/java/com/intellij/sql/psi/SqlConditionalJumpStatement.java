// Stand-in for the host: a CONTINUE or EXIT statement with an optional label and WHEN condition (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.Nullable;

public interface SqlConditionalJumpStatement extends SqlStatement {
  @Nullable SqlReferenceExpression getLabelReference();

  @Nullable SqlWhenClause getWhenClause();
}
