// Stand-in for the host: maps values to small ints for file attributes (in memory here).
package com.intellij.openapi.vfs.newvfs.persistent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VfsDependentEnum<T> {
  private final List<T> myValues = new ArrayList<>();

  /**
   * Ignores all three arguments: ids live in memory only, not in a file.
   */
  public VfsDependentEnum(@NotNull String fileName, @NotNull Object descriptor, int version) {
  }

  public synchronized int getId(@NotNull T value) throws IOException {
    int i = myValues.indexOf(value);
    if (i < 0) {
      myValues.add(value);
      i = myValues.size() - 1;
    }
    return i + 1;
  }

  public synchronized T getById(int id) throws IOException {
    return id >= 1 && id <= myValues.size() ? myValues.get(id - 1) : null;
  }
}
