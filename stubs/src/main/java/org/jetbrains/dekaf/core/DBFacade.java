// Stand-in for the host: a facade over a database connection.
package org.jetbrains.dekaf.core;

import org.jetbrains.annotations.NotNull;

public interface DBFacade {
  @NotNull ConnectionInfo getConnectionInfo();

  void disconnect();
}
