// Stand-in for the host: SQL PSI: the INSERT INTO target, columns and values (SQL language engine).
package com.intellij.sql.psi;

public interface SqlInsertDmlInstruction extends SqlDmlInstruction {
  /** The target table with its column list, if written. */
  default @org.jetbrains.annotations.Nullable SqlTableColumnsList getColumnsList() {
    return null;
  }

  /** The VALUES part, if any. */
  default @org.jetbrains.annotations.Nullable SqlValuesExpression getValuesExpression() {
    return null;
  }
}
