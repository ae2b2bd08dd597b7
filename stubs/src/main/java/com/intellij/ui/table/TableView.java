// Stand-in for the host: a table over a list model.
package com.intellij.ui.table;

import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.StatusText;

import javax.swing.JTable;

public class TableView<Item> extends JTable {
  private final StatusText myEmptyText = new StatusText();

  public TableView(ListTableModel<Item> model) {
    super(model);
  }

  public StatusText getEmptyText() {
    return myEmptyText;
  }
}
