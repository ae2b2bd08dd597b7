// Stand-in for the host: the part of the IDE a connection is opened for.
package com.intellij.database.dataSource.connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DatabaseDepartment {
  @NotNull String getDepartmentName();
}
