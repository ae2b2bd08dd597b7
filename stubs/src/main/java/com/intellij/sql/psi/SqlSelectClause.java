// Stand-in for the host: SQL PSI: a SELECT clause.
package com.intellij.sql.psi;


public interface SqlSelectClause extends SqlClause {

  @org.jetbrains.annotations.NotNull java.util.List<SqlExpression> getExpressions();

  @org.jetbrains.annotations.NotNull java.util.List<SqlSelectOption> getOptions();
}
