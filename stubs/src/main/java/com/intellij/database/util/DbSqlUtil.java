// Stand-in for the host: SQL naming helpers of the database model.
package com.intellij.database.util;

import com.intellij.database.model.DasObject;
import org.jetbrains.annotations.Nullable;

public final class DbSqlUtil {
  private DbSqlUtil() {
  }

  /** Whether the object came from a SQL script; this host's models come from none. */
  public static boolean isSqlObject(@Nullable DasObject object) {
    return false;
  }

  /** Whether the object's name was written quoted; this host's models keep no such mark. */
  public static boolean isQuoted(@Nullable DasObject object) {
    return false;
  }
}
