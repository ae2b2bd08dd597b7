// Stand-in for the host: makes cell editors for the grid cells it suits.
package com.intellij.database.run.ui.grid.editors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.datagrid.DataConsumer;
import com.intellij.database.datagrid.DataGrid;
import com.intellij.database.datagrid.ModelIndex;

public interface GridCellEditorFactory {
  /** How well the factory suits the cell; 0 when not at all. */
  int getSuitability(@NotNull DataGrid grid, @NotNull ModelIndex<DataConsumer.Row> row, @NotNull ModelIndex<DataConsumer.Column> column);
}
