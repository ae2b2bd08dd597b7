// Stand-in for the host: the database access library's Sqlite vendor.
package org.jetbrains.dekaf;

public final class Sqlite {
  public static final Rdbms RDBMS = Rdbms.of("SQLITE");
}
