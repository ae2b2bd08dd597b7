// Stand-in for the host: a list model whose rows can be added, moved and removed.
package com.intellij.util.ui;

public interface EditableModel {
  void addRow();

  void exchangeRows(int oldIndex, int newIndex);

  boolean canExchangeRows(int oldIndex, int newIndex);

  void removeRow(int idx);
}
