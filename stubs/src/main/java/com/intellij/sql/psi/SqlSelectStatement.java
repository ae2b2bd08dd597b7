// Stand-in for the host: a SELECT statement (SQL language engine).
package com.intellij.sql.psi;

public interface SqlSelectStatement extends SqlStatement {
}
