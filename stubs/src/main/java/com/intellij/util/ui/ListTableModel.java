// Stand-in for the host: a table model with one item a row and the given columns.
package com.intellij.util.ui;

import javax.swing.table.AbstractTableModel;
import java.util.ArrayList;
import java.util.List;

public class ListTableModel<Item> extends AbstractTableModel {
  private final ColumnInfo<Item, ?>[] myColumns;
  private List<Item> myItems = new ArrayList<>();

  @SafeVarargs
  public ListTableModel(ColumnInfo<Item, ?>... columns) {
    myColumns = columns;
  }

  public void setItems(List<Item> items) {
    // No change event is fired here, unlike the platform's setItems, which notifies listeners so
    // that an attached table redraws its rows.
    myItems = items;
  }

  public List<Item> getItems() {
    return myItems;
  }

  public Item getItem(int row) {
    return myItems.get(row);
  }

  public Item getRowValue(int row) {
    return myItems.get(row);
  }

  @Override
  public int getRowCount() {
    return myItems.size();
  }

  @Override
  public int getColumnCount() {
    return myColumns.length;
  }

  @Override
  public String getColumnName(int column) {
    return myColumns[column].getName();
  }

  @Override
  public Object getValueAt(int row, int column) {
    return myColumns[column].valueOf(myItems.get(row));
  }
}
