// Stand-in for the host: a column of a grid row to insert, with how its value is written.
package com.intellij.database.datagrid;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AutoValueDescriptor {
  @NotNull String getName();
}
