// Stand-in for the host: a column of a table.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicTableColumn extends BasicTableOrViewColumn {
  @Nullable
  default BasicTable getTable() {
    BasicElement p = getParent();
    return p instanceof BasicTable ? (BasicTable)p : null;
  }
}
