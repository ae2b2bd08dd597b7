// Stand-in for the host: the database access library's Mssql vendor.
package org.jetbrains.dekaf;

public final class Mssql {
  public static final Rdbms RDBMS = Rdbms.of("MSSQL");
}
