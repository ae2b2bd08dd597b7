// Stand-in for the host: an EXIT (break) statement of a SQL routine (SQL language engine).
package com.intellij.sql.psi;

public interface SqlBreakStatement extends SqlConditionalJumpStatement {
}
