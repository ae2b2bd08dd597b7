// Stand-in for the host: SQL PSI: a CREATE TABLE statement (SQL language engine).
package com.intellij.sql.psi;

import java.util.List;

public interface SqlCreateTableStatement extends SqlCreateStatement {
  /** The columns the statement declares, in order; this host's engine finds none. */
  default @org.jetbrains.annotations.NotNull List<SqlColumnDefinition> getDeclaredColumns() {
    return List.of();
  }

  /** The table the statement defines. */
  default @org.jetbrains.annotations.NotNull com.intellij.database.model.DasObject getDasObject() {
    return this;
  }
}
