// Stand-in for the host: SQL PSI: the FROM part of a query.
package com.intellij.sql.psi;


public interface SqlTableExpression extends SqlElement {

  @org.jetbrains.annotations.Nullable SqlClause getHavingClause();

  @org.jetbrains.annotations.Nullable SqlClause getGroupByClause();

  /** The row type of the FROM part; this host's engine types nothing. */
  default @org.jetbrains.annotations.Nullable SqlTableType getSqlType() {
    return null;
  }

  default @org.jetbrains.annotations.Nullable SqlFromClause getFromClause() {
    return null;
  }
}
