// Stand-in for the host: a CREATE TYPE statement (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.Nullable;

public interface SqlCreateTypeStatement extends SqlCreateStatement {
  @Nullable SqlType getSqlType();
}
