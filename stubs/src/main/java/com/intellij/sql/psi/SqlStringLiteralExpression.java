// Stand-in for the host: SQL PSI: a string literal (SQL language engine).
package com.intellij.sql.psi;

public interface SqlStringLiteralExpression extends SqlExpression {
  /** The literal's value without quotes. */
  @org.jetbrains.annotations.NotNull String getValue();
}
