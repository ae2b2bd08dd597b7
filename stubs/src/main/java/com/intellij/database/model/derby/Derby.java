// Stand-in for the host: the Derby dialect of the database model, with its vendor.
package com.intellij.database.model.derby;

import org.jetbrains.dekaf.Rdbms;

public final class Derby {
  public static final Rdbms RDBMS = Rdbms.of("DERBY");
}
