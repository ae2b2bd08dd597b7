// Stand-in for the host: the database access library's Oracle vendor.
package org.jetbrains.dekaf;

public final class Oracle {
  public static final Rdbms RDBMS = Rdbms.of("ORACLE");
}
