// Stand-in for the host: the row type of a table expression (SQL language engine).
package com.intellij.sql.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SqlTableType extends SqlType {
  int getColumnCount();

  @NotNull String getColumnName(int i);

  @NotNull SqlType getColumnType(int i);

  @Nullable PsiElement getSourceColumnElement(int i);

  @Nullable PsiElement getColumnQualifier(int i);

  /** The element that defines the column. */
  default @NotNull PsiElement getColumnElement(int i) {
    return java.util.Objects.requireNonNull(getSourceColumnElement(i));
  }
}
