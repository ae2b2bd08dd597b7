// Stand-in for the host: a data grid: a table of query results.
package com.intellij.database.datagrid;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.Dbms;
import com.intellij.database.extractors.ObjectFormatter;
import com.intellij.database.model.DasColumn;
import com.intellij.database.run.ui.DataAccessType;

import javax.swing.JComponent;

public interface DataGrid {
  @NotNull GridModel<DataConsumer.Row, DataConsumer.Column> getDataModel(@NotNull DataAccessType accessType);

  @NotNull ObjectFormatter getObjectFormatter();

  @Nullable JComponent getPreferredFocusedComponent();

  /** The DBMS whose data the grid shows. */
  default @NotNull Dbms getDbms() {
    return Dbms.UNKNOWN;
  }

  /** The model column behind a result column, if known. */
  default @Nullable DasColumn getDatabaseColumn(@NotNull DataConsumer.Column column) {
    return null;
  }
}
