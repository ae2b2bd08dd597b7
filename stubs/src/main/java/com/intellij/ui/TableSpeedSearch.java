// Stand-in for the host: type-to-find in a table (does nothing here).
package com.intellij.ui;

import javax.swing.JTable;

public class TableSpeedSearch {
  public TableSpeedSearch(JTable table) {
  }
}
