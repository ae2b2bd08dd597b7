// Stand-in for the host: the PostgreSQL introspector (reads a server's catalog into a database model).
package com.intellij.database.dialects.postgres.introspector;

import com.intellij.database.dialects.postgres.model.PgModForeignDataWrapper;
import org.jetbrains.annotations.NotNull;

public class PostgresIntrospector {
  /** Reads the objects of one database; this stand-in reads nothing. */
  public static class MyDatabaseRetriever {
    public long myState;

    public void retrieveForeignServers(@NotNull PgModForeignDataWrapper wrapper) {
    }
  }
}
