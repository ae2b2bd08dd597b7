// Stand-in for the host: a RETURN statement of a SQL routine (SQL language engine).
package com.intellij.sql.psi;

public interface SqlReturnStatement extends SqlStatement {
}
