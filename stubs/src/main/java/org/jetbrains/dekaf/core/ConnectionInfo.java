// Stand-in for the host: what a database connection tells about itself.
package org.jetbrains.dekaf.core;

import org.jetbrains.annotations.Nullable;

public final class ConnectionInfo {
  public final @Nullable String rdbmsName;
  public final @Nullable String databaseName;
  public final @Nullable String schemaName;
  public final @Nullable String userName;
  public final @Nullable String serverVersion;
  public final @Nullable String driverVersion;

  public ConnectionInfo(@Nullable String rdbmsName, @Nullable String databaseName, @Nullable String schemaName,
                        @Nullable String userName, @Nullable String serverVersion, @Nullable String driverVersion) {
    this.rdbmsName = rdbmsName;
    this.databaseName = databaseName;
    this.schemaName = schemaName;
    this.userName = userName;
    this.serverVersion = serverVersion;
    this.driverVersion = driverVersion;
  }
}
