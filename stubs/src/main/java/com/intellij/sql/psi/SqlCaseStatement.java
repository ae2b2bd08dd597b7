// Stand-in for the host: a CASE statement of a SQL routine (SQL language engine).
package com.intellij.sql.psi;

public interface SqlCaseStatement extends SqlStatement, SqlCaseElement {
}
