// Stand-in for the host: the database tool's departments.
package com.intellij.database.dataSource.connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum DGDepartment implements DatabaseDepartment {
  UNKNOWN, INTROSPECTION, CONSOLE, DATA_IMPORT;

  @Override
  public @NotNull String getDepartmentName() {
    return name();
  }
}
