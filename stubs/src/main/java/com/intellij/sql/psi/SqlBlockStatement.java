// Stand-in for the host: a BEGIN ... END block of statements (SQL language engine).
package com.intellij.sql.psi;


public interface SqlBlockStatement extends SqlStatement {
}
