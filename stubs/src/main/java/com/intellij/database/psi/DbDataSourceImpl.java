// Stand-in for the host: the PSI of a data source.
package com.intellij.database.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.model.DasObject;

public abstract class DbDataSourceImpl implements DbDataSource {
  public abstract @Nullable DbElement findElement(@Nullable DasObject object);

  public abstract @NotNull DatabaseDialectEx getDatabaseDialect();
}
