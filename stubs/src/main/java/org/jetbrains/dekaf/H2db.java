// Stand-in for the host: the database access library's H2db vendor.
package org.jetbrains.dekaf;

public final class H2db {
  public static final Rdbms RDBMS = Rdbms.of("H2");
}
