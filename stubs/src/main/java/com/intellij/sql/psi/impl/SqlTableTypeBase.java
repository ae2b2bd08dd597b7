// Stand-in for the host: the SQL engine's row types.
package com.intellij.sql.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.sql.psi.SqlTableType;
import com.intellij.sql.psi.SqlType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class SqlTableTypeBase implements SqlTableType {
  public static final SqlTableType EMPTY_TABLE = new SqlTableTypeBase(List.of(), null);

  private final List<SqlImplUtil.Column> myColumns;
  private final PsiElement myQualifier;

  public SqlTableTypeBase(@NotNull List<SqlImplUtil.Column> columns, @Nullable PsiElement qualifier) {
    myColumns = columns;
    myQualifier = qualifier;
  }

  @Override
  public int getColumnCount() {
    return myColumns.size();
  }

  @Override
  public @NotNull String getColumnName(int i) {
    return myColumns.get(i).name;
  }

  @Override
  public @NotNull SqlType getColumnType(int i) {
    return myColumns.get(i).type;
  }

  @Override
  public @Nullable PsiElement getSourceColumnElement(int i) {
    return myColumns.get(i).sourceElement;
  }

  @Override
  public @Nullable PsiElement getColumnQualifier(int i) {
    return myQualifier;
  }
}
