// Stand-in for the host: a grid column's declared type.
package com.intellij.database.datagrid.mutating;

import com.intellij.database.data.types.SizeProvider;
import org.jetbrains.annotations.Nullable;

public interface ColumnDescriptor extends SizeProvider {
  @Nullable String getTypeName();

  default @Nullable String getName() {
    return null;
  }

  /** The JDBC type code. */
  default int getType() {
    return java.sql.Types.OTHER;
  }

  default @Nullable String getJavaClassName() {
    return null;
  }
}
