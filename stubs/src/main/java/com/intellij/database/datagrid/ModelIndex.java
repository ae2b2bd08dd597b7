// Stand-in for the host: the index of a row or column in a grid model.
package com.intellij.database.datagrid;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ModelIndex<T> {
  public final int value;

  private ModelIndex(int value) {
    this.value = value;
  }

  public static <T> @NotNull ModelIndex<T> forRow(int index) {
    return new ModelIndex<>(index);
  }

  public static <T> @NotNull ModelIndex<T> forColumn(int index) {
    return new ModelIndex<>(index);
  }
}
