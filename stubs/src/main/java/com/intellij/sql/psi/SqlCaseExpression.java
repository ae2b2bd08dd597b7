// Stand-in for the host: a CASE expression (SQL language engine).
package com.intellij.sql.psi;

public interface SqlCaseExpression extends SqlExpression, SqlCaseElement {
}
