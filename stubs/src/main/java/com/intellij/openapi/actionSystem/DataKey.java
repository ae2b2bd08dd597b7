// Stand-in for the host: a typed key of a data context.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DataKey<T> implements com.intellij.openapi.util.ValueKey<T> {
  private final String myName;

  private DataKey(@NotNull String name) {
    myName = name;
  }

  /**
   * Each call makes a new key here; the platform keeps and returns one key per name.
   */
  public static <T> @NotNull DataKey<T> create(@NotNull String name) {
    return new DataKey<>(name);
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  public boolean is(String dataId) {
    return myName.equals(dataId);
  }

  @SuppressWarnings("unchecked")
  public @Nullable T getData(@NotNull DataContext dataContext) {
    return (T)dataContext.getData(myName);
  }
}
