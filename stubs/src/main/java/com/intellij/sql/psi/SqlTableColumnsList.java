// Stand-in for the host: a table reference with a column list (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.Nullable;

public interface SqlTableColumnsList extends SqlElement {
  @Nullable SqlExpression getTableExpression();

  @Nullable SqlReferenceList getColumnsReferenceList();

  /** The table, when it is written as a reference. */
  default @org.jetbrains.annotations.Nullable SqlReferenceExpression getTableReference() {
    return getTableExpression() instanceof SqlReferenceExpression ? (SqlReferenceExpression)getTableExpression() : null;
  }
}
