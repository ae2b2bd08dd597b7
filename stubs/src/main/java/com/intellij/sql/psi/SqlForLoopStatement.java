// Stand-in for the host: a FOR loop of a SQL routine (SQL language engine).
package com.intellij.sql.psi;

public interface SqlForLoopStatement extends SqlLoopStatement {
}
