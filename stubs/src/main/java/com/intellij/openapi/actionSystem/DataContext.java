// Stand-in for the host: the data of the place a user action comes from.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DataContext {
  DataContext EMPTY_CONTEXT = dataId -> null;

  @Nullable Object getData(@NotNull String dataId);

  default <T> @Nullable T getData(@NotNull DataKey<T> key) {
    return key.getData(this);
  }
}
