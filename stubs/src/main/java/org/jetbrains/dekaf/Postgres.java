// Stand-in for the host: the database access library's PostgreSQL vendor.
package org.jetbrains.dekaf;

public final class Postgres {
  public static final Rdbms RDBMS = Rdbms.of("POSTGRES");
}
