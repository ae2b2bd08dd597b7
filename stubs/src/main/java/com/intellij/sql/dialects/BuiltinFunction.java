// Stand-in for the host: a function the SQL engine knows for a dialect.
package com.intellij.sql.dialects;

import org.jetbrains.annotations.NotNull;

public interface BuiltinFunction {
  @NotNull String getName();
}
