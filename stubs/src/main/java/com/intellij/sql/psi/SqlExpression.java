// Stand-in for the host: a SQL expression (SQL language engine).
package com.intellij.sql.psi;


public interface SqlExpression extends SqlElement {
}
