// Stand-in for the host: SQL PSI: an INSERT statement (SQL language engine).
package com.intellij.sql.psi;

public interface SqlInsertStatement extends SqlStatement {
  /** The INSERT instruction of the statement, if any. */
  default @org.jetbrains.annotations.Nullable SqlInsertDmlInstruction getDmlInstruction() {
    return null;
  }
}
