// Stand-in for the host: a NULL statement of a SQL routine (SQL language engine).
package com.intellij.sql.psi;

public interface SqlNullStatement extends SqlStatement {
}
