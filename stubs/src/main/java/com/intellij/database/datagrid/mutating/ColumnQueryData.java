// Stand-in for the host: a column with the value a query binds for it.
package com.intellij.database.datagrid.mutating;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.datagrid.DataConsumer;

public class ColumnQueryData {
  private final DataConsumer.Column myColumn;
  private final Object myObject;

  public ColumnQueryData(@NotNull DataConsumer.Column column, @Nullable Object object) {
    myColumn = column;
    myObject = object;
  }

  public @NotNull DataConsumer.Column getColumn() {
    return myColumn;
  }

  public @Nullable Object getObject() {
    return myObject;
  }
}
