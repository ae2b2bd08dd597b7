// Stand-in for the host: a column of a table.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicTableColumn extends BasicTableOrViewColumn {
  @NotNull
  default BasicTable getTable() {
    return (BasicTable)getParent();
  }

  /** The identity sequence behind the column, if any. */
  @Nullable
  default com.intellij.database.model.properties.SequenceIdentity getSequenceIdentity() {
    return null;
  }
}
