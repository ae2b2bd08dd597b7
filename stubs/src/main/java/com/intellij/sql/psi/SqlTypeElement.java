// Stand-in for the host: SQL PSI: a written data type (SQL language engine).
package com.intellij.sql.psi;

public interface SqlTypeElement extends SqlElement {
  /** The SQL type the element names; this host's engine knows none. */
  default @org.jetbrains.annotations.Nullable SqlType findSqlType() {
    return null;
  }
}
