// Stand-in for the host: the cell-editor factory of time values.
package com.intellij.database.run.ui.grid.editors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.datagrid.DataConsumer;
import com.intellij.database.datagrid.DataGrid;
import com.intellij.database.datagrid.ModelIndex;

public class DefaultTimeEditorFactory implements GridCellEditorFactory {
  /** The format the editor shows and parses with. */
  protected @NotNull Formatter getFormat(@NotNull DataGrid grid, @NotNull ModelIndex<DataConsumer.Row> row, @NotNull ModelIndex<DataConsumer.Column> column) {
    return grid.getObjectFormatter().getTimeFormat();
  }

  @Override
  public int getSuitability(@NotNull DataGrid grid, @NotNull ModelIndex<DataConsumer.Row> row, @NotNull ModelIndex<DataConsumer.Column> column) {
    DataConsumer.Column c = grid.getDataModel(com.intellij.database.run.ui.DataAccessType.DATABASE_DATA).getColumn(column);
    return c != null && c.type == java.sql.Types.TIME ? 1 : 0;
  }
}
