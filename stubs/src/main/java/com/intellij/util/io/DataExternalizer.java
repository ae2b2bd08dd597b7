// Stand-in for the host: writes and reads index values.
package com.intellij.util.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface DataExternalizer<T> {
  default void save(@NotNull DataOutput out, T value) throws IOException {
  }

  default T read(@NotNull DataInput in) throws IOException {
    return null;
  }
}
