// Stand-in for the host: the HSQLDB dialect of the database model, with its vendor.
package com.intellij.database.model.hsql;

import org.jetbrains.dekaf.Rdbms;

public final class HsqlDB {
  public static final Rdbms RDBMS = Rdbms.of("HSQLDB");
}
