// Stand-in for the host: SQL PSI: a column definition of a CREATE TABLE statement (SQL language engine).
package com.intellij.sql.psi;

public interface SqlColumnDefinition extends SqlTypedDefinition {
  /** The written data type of the column, if any. */
  default @org.jetbrains.annotations.Nullable SqlTypeElement getTypeElement() {
    return null;
  }
}
