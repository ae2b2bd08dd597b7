// Stand-in for the host: the database access library's Mysql vendor.
package org.jetbrains.dekaf;

public final class Mysql {
  public static final Rdbms RDBMS = Rdbms.of("MYSQL");
}
