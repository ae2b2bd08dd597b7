// Stand-in for the host: a configured JDBC driver.
package com.intellij.database.dataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DatabaseDriver {
  enum SchemaControl { AUTOMATIC, MANUAL, FORBID }

  /** What a connection is bound to (e.g. one database), and whether only in read-only mode. */
  final class Bounds {
    public final com.intellij.database.model.ObjectKind boundTo;
    public final boolean inReadOnlyMode;

    public Bounds(com.intellij.database.model.ObjectKind boundTo, boolean inReadOnlyMode) {
      this.boundTo = boundTo;
      this.inReadOnlyMode = inReadOnlyMode;
    }
  }

  default @Nullable Bounds getConnectionBounds() {
    return null;
  }

  @NotNull String getId();

  @NotNull String getName();

  @Nullable String getDriverClass();

  boolean isPredefined();

  boolean matchesUrl(@NotNull String url);
}
