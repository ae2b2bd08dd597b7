// Stand-in for the host: a loop statement of a SQL routine (SQL language engine).
package com.intellij.sql.psi;


public interface SqlLoopStatement extends SqlStatement {
}
