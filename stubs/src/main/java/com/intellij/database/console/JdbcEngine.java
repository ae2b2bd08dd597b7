// Stand-in for the host: the JDBC query engine of the consoles.
package com.intellij.database.console;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.Dbms;
import com.intellij.database.datagrid.DataConsumer;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public final class JdbcEngine {
  /** One column descriptor per result-set column, from its metadata. */
  public static DataConsumer.Column @NotNull [] getColumnDescriptors(@NotNull ResultSet rs, @NotNull Dbms dbms) throws SQLException {
    ResultSetMetaData md = rs.getMetaData();
    DataConsumer.Column[] result = new DataConsumer.Column[md.getColumnCount()];
    for (int i = 0; i < result.length; i++) {
      int c = i + 1;
      result[i] = new DataConsumer.Column(i, md.getColumnLabel(c), md.getColumnType(c), md.getColumnTypeName(c), md.getColumnClassName(c),
                                          md.getPrecision(c), md.getScale(c), md.getCatalogName(c), md.getSchemaName(c), md.getTableName(c));
    }
    return result;
  }

  public static @NotNull java.util.List<String> getColumnNamesForInsert(@NotNull java.util.List<? extends com.intellij.database.datagrid.AutoValueDescriptor> columns, @NotNull Dbms dbms) {
    java.util.List<String> result = new java.util.ArrayList<>();
    for (com.intellij.database.datagrid.AutoValueDescriptor column : columns) result.add(column.getName());
    return result;
  }

  /** One writer per column: a "?" placeholder for its bound value. */
  public static @NotNull java.util.List<com.intellij.util.Consumer<com.intellij.database.util.DdlBuilder>> getPlaceholdersForInsert(
    @NotNull java.util.Collection<? extends com.intellij.database.datagrid.AutoValueDescriptor> columns, @NotNull Dbms dbms) {
    java.util.List<com.intellij.util.Consumer<com.intellij.database.util.DdlBuilder>> result = new java.util.ArrayList<>();
    for (int i = 0; i < columns.size(); i++) result.add(builder -> builder.placeholder());
    return result;
  }
}
