// Stand-in for the host: SQL PSI: an expression that yields rows.
package com.intellij.sql.psi;


public interface SqlResultSetExpression extends SqlExpression {
}
