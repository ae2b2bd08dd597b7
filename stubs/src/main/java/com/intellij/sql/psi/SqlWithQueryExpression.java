// Stand-in for the host: SQL PSI: a WITH query.
package com.intellij.sql.psi;


public interface SqlWithQueryExpression extends SqlResultSetExpression {

  @org.jetbrains.annotations.Nullable SqlExpression getExpression();
}
