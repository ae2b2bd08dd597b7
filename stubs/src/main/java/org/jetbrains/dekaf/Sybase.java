// Stand-in for the host: the database access library's Sybase vendor.
package org.jetbrains.dekaf;

public final class Sybase {
  public static final Rdbms RDBMS = Rdbms.of("SYBASE");
}
