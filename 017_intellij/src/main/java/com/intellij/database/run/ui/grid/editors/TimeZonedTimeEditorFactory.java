/*
 * Time cell editor factory for columns that carry a time zone. It reuses the default time editor
 * but formats values with the grid's zoned time format. It reports suitability 2 for zoned-time
 * columns, judged with the grid's Dbms, and 0 for every other column.
 */
package com.intellij.database.run.ui.grid.editors;

import com.intellij.database.datagrid.DataConsumer.Column;
import com.intellij.database.datagrid.DataConsumer.Row;
import com.intellij.database.datagrid.DataGrid;
import com.intellij.database.datagrid.ModelIndex;
import com.intellij.database.util.DbImplUtil;

import org.jetbrains.annotations.NotNull;

import static com.intellij.database.datagrid.DataGridUtil.getDbms;
import static com.intellij.database.run.ui.DataAccessType.DATABASE_DATA;
import static com.intellij.util.ObjectUtils.assertNotNull;

public class TimeZonedTimeEditorFactory extends DefaultTimeEditorFactory {

  @Override
  @NotNull
  protected Formatter getFormat(@NotNull DataGrid grid, @NotNull ModelIndex<Row> row, @NotNull ModelIndex<Column> column) {
    return grid.getObjectFormatter().getZonedTimeFormat();
  }

  @Override
  public int getSuitability(@NotNull DataGrid grid, @NotNull ModelIndex<Row> row, @NotNull ModelIndex<Column> column) {
    // If the database data model has no column at this index, assertNotNull fails instead of
    // returning 0.
    Column c = assertNotNull(grid.getDataModel(DATABASE_DATA).getColumn(column));
    return DbImplUtil.isZonedTimeColumn(c, getDbms(grid)) ? 2 : 0;
  }
}
