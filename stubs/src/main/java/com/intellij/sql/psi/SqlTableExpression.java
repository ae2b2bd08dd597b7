// Stand-in for the host: SQL PSI: the FROM part of a query.
package com.intellij.sql.psi;


public interface SqlTableExpression extends SqlElement {

  @org.jetbrains.annotations.Nullable SqlClause getHavingClause();

  @org.jetbrains.annotations.Nullable SqlClause getGroupByClause();
}
