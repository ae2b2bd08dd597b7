// Stand-in for the host: a USE statement that changes the current database/schema (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface SqlUseDatabaseStatement extends SqlStatement {
  /** The referenced namespaces; a null entry stands for a reset to the default. */
  @NotNull List<SqlReferenceExpression> getUseReferences();

  boolean isInclusive();
}
