// Stand-in for the host: the database tool's helpers for building models from SQL scripts (only its warning is used).
package com.intellij.database.script;

import org.jetbrains.annotations.NotNull;

import java.util.logging.Logger;

public final class SqlModelBuilderUtils {
  private static final Logger LOG = Logger.getLogger(SqlModelBuilderUtils.class.getName());

  private SqlModelBuilderUtils() {
  }

  /** Reports a problem of the model builder that should not happen. */
  public static void hardWarning(@NotNull String message) {
    LOG.warning(message);
  }
}
