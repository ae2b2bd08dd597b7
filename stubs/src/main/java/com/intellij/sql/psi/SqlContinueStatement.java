// Stand-in for the host: a CONTINUE statement of a SQL routine (SQL language engine).
package com.intellij.sql.psi;

public interface SqlContinueStatement extends SqlConditionalJumpStatement {
}
