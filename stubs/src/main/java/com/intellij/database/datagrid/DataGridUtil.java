// Stand-in for the host: data-grid helpers.
package com.intellij.database.datagrid;

import com.intellij.database.data.types.domain.Domain;
import com.intellij.database.data.types.domain.IdentityDomain;
import com.intellij.database.data.types.domain.ReadOnlyDomain;
import org.jetbrains.annotations.NotNull;

public final class DataGridUtil {
  private DataGridUtil() {
  }

  /** Strips identity and read-only wrappers. */
  public static @NotNull Domain unwrap(@NotNull Domain domain) {
    if (domain instanceof IdentityDomain) return unwrap(((IdentityDomain)domain).unwrap());
    if (domain instanceof ReadOnlyDomain) return unwrap(((ReadOnlyDomain)domain).unwrap());
    return domain;
  }

  public static @NotNull com.intellij.database.Dbms getDbms(@NotNull DataGrid grid) {
    return grid.getDbms();
  }

  public static @org.jetbrains.annotations.Nullable com.intellij.database.model.DasColumn getDatabaseColumn(@NotNull DataGrid grid, @NotNull DataConsumer.Column column) {
    return grid.getDatabaseColumn(column);
  }
}
