// Stand-in for the host: the DB2 dialect of the database model, with its vendor.
package com.intellij.database.model.db2;

import org.jetbrains.dekaf.Rdbms;

public final class Db2 {
  public static final Rdbms RDBMS = Rdbms.of("DB2");
}
