// Stand-in for the host: a query expression (SQL language engine).
package com.intellij.sql.psi;

public interface SqlQueryExpression extends SqlExpression {

  default @org.jetbrains.annotations.Nullable SqlSelectClause getSelectClause() {
    return null;
  }

  default @org.jetbrains.annotations.Nullable SqlTableExpression getTableExpression() {
    return null;
  }
}
