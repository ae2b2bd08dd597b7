// Stand-in for the host: a data source seen through the read-only model API.
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.Dbms;
import com.intellij.database.util.Version;

public interface DasDataSource {
  @NotNull String getName();

  @NotNull String getUniqueId();

  @NotNull Dbms getDbms();

  default @Nullable Version getVersion() {
    return null;
  }

  default @NotNull DasModel getModel() {
    return DasModel.EMPTY;
  }
}
