// Stand-in for the host: checks data source settings (no checks in this host).
package com.intellij.database.dataSource.validation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

public final class DatabaseConfigValidator {
  public static @NotNull List<DataSourceProblem> getProblems(@Nullable Object dataSource, @Nullable Object context) {
    return Collections.emptyList();
  }
}
