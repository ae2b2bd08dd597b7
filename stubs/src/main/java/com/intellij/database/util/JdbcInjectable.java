// Stand-in for the host: a value that binds itself into a JDBC statement.
package com.intellij.database.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.Dbms;

public interface JdbcInjectable {
  @Nullable Object injection(@NotNull Dbms dbms);
}
