// Stand-in for the host: the database access library's Redshift vendor.
package org.jetbrains.dekaf;

public final class Redshift {
  public static final Rdbms RDBMS = Rdbms.of("REDSHIFT");
}
