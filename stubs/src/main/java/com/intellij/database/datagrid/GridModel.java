// Stand-in for the host: the rows and columns a data grid shows.
package com.intellij.database.datagrid;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface GridModel<Row, Column> {
  @Nullable Column getColumn(@NotNull ModelIndex<Column> column);

  @Nullable Object getValueAt(@NotNull ModelIndex<Row> row, @NotNull ModelIndex<Column> column);

  @NotNull List<Row> getRows();
}
