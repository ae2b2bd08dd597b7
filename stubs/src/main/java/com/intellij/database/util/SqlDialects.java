// Stand-in for the host: the SQL dialects of the SQL engine (none registered here).
package com.intellij.database.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.lang.Language;

import java.util.Collections;
import java.util.List;

public final class SqlDialects {
  public static @NotNull List<Language> getTopLevelSqlDialects() {
    return Collections.emptyList();
  }
}
