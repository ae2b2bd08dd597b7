// Stand-in for the host: a GOTO statement of a SQL routine (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.Nullable;

public interface SqlGotoStatement extends SqlStatement {
  @Nullable SqlReferenceExpression getLabelReference();
}
