// Stand-in for the host: an IF statement of a SQL routine (SQL language engine).
package com.intellij.sql.psi;


public interface SqlIfStatement extends SqlStatement {
}
