// Stand-in for the host: receives query results: columns and rows.
package com.intellij.database.datagrid;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.datagrid.mutating.ColumnDescriptor;

public interface DataConsumer {
  class Column implements ColumnDescriptor {
    public final int columnNum;
    public final String name;
    public final int type;
    public final String typeName;
    public final String clazz;
    public final int precision;
    public final int scale;
    public final String catalog;
    public final String schema;
    public final String table;

    public Column(int columnNum, String name, int type, String typeName, String clazz, int precision, int scale,
                  String catalog, String schema, String table) {
      this.columnNum = columnNum;
      this.name = name;
      this.type = type;
      this.typeName = typeName;
      this.clazz = clazz;
      this.precision = precision;
      this.scale = scale;
      this.catalog = catalog;
      this.schema = schema;
      this.table = table;
    }

    @Override
    public @NotNull String getName() {
      return name;
    }

    @Override
    public int getType() {
      return type;
    }

    @Override
    public @Nullable String getTypeName() {
      return typeName;
    }

    @Override
    public @Nullable String getJavaClassName() {
      return clazz;
    }

    @Override
    public int getSize() {
      return precision;
    }

    /** The column's value in the row. */
    public @Nullable Object getValue(@NotNull Row row) {
      return columnNum >= 0 && columnNum < row.values.length ? row.values[columnNum] : null;
    }
  }

  class Row {
    public final int rowNum;
    public final Object[] values;

    private Row(int rowNum, Object[] values) {
      this.rowNum = rowNum;
      this.values = values;
    }

    public static @NotNull Row create(int rowNum, Object @NotNull [] values) {
      return new Row(rowNum, values);
    }
  }
}
