// Stand-in for the host: table helpers.
package com.intellij.ui;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class TableUtil {
  /** Fixes the column at the given width. */
  public static void setupCheckboxColumn(javax.swing.table.TableColumn column, int width) {
    column.setMinWidth(width);
    column.setMaxWidth(width);
    column.setPreferredWidth(width);
  }

  /** Removes the selected rows of a table whose model allows it. */
  public static void removeSelectedItems(JTable table) {
    if (!(table.getModel() instanceof DefaultTableModel)) return;
    int[] rows = table.getSelectedRows();
    for (int i = rows.length - 1; i >= 0; i--) ((DefaultTableModel)table.getModel()).removeRow(rows[i]);
  }
}
