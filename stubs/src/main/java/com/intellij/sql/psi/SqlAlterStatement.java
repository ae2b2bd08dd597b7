// Stand-in for the host: an ALTER statement (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.Nullable;

public interface SqlAlterStatement extends SqlStatement {
  @Nullable SqlReferenceExpression getAlterTargetReference();
}
