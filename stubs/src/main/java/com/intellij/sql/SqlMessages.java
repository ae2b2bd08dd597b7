// Stand-in for the host: the SQL language engine's message bundle; the texts are not here, so a message is its key and parameters.
package com.intellij.sql;

import org.jetbrains.annotations.NotNull;

public final class SqlMessages {
  private SqlMessages() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    StringBuilder sb = new StringBuilder(key);
    for (Object p : params) sb.append(' ').append(p);
    return sb.toString();
  }
}
