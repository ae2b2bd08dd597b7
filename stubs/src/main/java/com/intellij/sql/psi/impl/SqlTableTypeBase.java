// Stand-in for the host: the SQL engine's row types.
package com.intellij.sql.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.sql.psi.SqlTableType;
import com.intellij.sql.psi.SqlType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class SqlTableTypeBase implements SqlTableType {
  public static final SqlTableType EMPTY_TABLE = new Empty();

  /** The type of a row without columns. */
  public static class Empty extends SqlTableTypeBase {
    public Empty() {
      super(List.of(), null);
    }
  }

  /** The row type of a table; this host's engine types nothing. */
  public static @NotNull SqlTableType createType(@NotNull com.intellij.database.model.PsiTable table, @Nullable PsiElement qualifier) {
    return EMPTY_TABLE;
  }

  /** The row type of an object type; this host's engine types nothing. */
  public static @NotNull SqlTableType createObjectTypeType(@NotNull com.intellij.database.model.PsiObject object, @Nullable PsiElement qualifier) {
    return EMPTY_TABLE;
  }

  /** The row type of a table reference that does not resolve. */
  public static @NotNull SqlTableType createUnresolvedTableType(@Nullable SqlReferenceImpl ref) {
    return EMPTY_TABLE;
  }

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
