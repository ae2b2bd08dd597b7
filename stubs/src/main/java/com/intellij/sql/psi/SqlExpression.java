// Stand-in for the host: a SQL expression (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.NotNull;

public interface SqlExpression extends SqlElement {
  default @NotNull SqlType getSqlType() {
    return SqlType.UNKNOWN;
  }
}
