// Stand-in for the host: unpacks a zip or tar.gz archive into a folder.
package com.intellij.util.io;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;

public abstract class Decompressor {
  /** Unpacks the archive into {@code outputDir}; this host unpacks nothing. */
  public void extract(@NotNull File outputDir) throws IOException {
  }

  public static class Zip extends Decompressor {
    public Zip(@NotNull File file) {
    }
  }

  public static class Tar extends Decompressor {
    public Tar(@NotNull File file) {
    }
  }
}
