// Stand-in for the host: the raw settings of a connection: driver class and URL.
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RawConnectionConfig {
  default @Nullable String getDriverClass() {
    return null;
  }

  default @Nullable String getUrl() {
    return null;
  }
}
