// Stand-in for the host: the database access library's vendor for an unknown database.
package org.jetbrains.dekaf.jdbc;

import org.jetbrains.dekaf.Rdbms;

public final class UnknownDatabase {
  public static final Rdbms RDBMS = Rdbms.of("UNKNOWN");
}
