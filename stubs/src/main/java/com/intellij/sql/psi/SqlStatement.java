// Stand-in for the host: a SQL statement (SQL language engine).
package com.intellij.sql.psi;


public interface SqlStatement extends SqlElement {
}
