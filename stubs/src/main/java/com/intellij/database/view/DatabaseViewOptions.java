// Stand-in for the host: the display options of the database view.
package com.intellij.database.view;


public class DatabaseViewOptions {
  /** Whether namespaces that hold a single child are shown rather than collapsed into the parent's node. */
  public boolean SHOW_INTERMEDIATE = true;
}
