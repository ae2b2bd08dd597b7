// Stand-in for the host: queries over database models.
package com.intellij.database.util;

import com.intellij.database.model.DasTable;
import com.intellij.database.psi.DbDataSource;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;

public final class DasUtil {
  public static @NotNull Iterable<DasTable> getTables(DbDataSource dataSource) {
    return Collections.emptyList();
  }
}
