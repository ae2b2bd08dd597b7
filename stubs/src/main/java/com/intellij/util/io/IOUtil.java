// Stand-in for the host: helpers for writing and reading strings in data streams.
package com.intellij.util.io;

import org.jetbrains.annotations.NotNull;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class IOUtil {
  private IOUtil() {
  }

  public static String readUTF(@NotNull DataInput stream) throws IOException {
    return stream.readUTF();
  }

  public static void writeUTF(@NotNull DataOutput stream, @NotNull String value) throws IOException {
    stream.writeUTF(value);
  }
}
