// Stand-in for the host: a table reference with a column list (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.Nullable;

public interface SqlTableColumnsList extends SqlElement {
  @Nullable SqlExpression getTableExpression();

  @Nullable SqlReferenceList getColumnsReferenceList();
}
