// Stand-in for the host: the database access library's Exasol vendor.
package org.jetbrains.dekaf;

public final class Exasol {
  public static final Rdbms RDBMS = Rdbms.of("EXASOL");
}
