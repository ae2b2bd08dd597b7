// Stand-in for the host: unpacks a zip or tar.gz archive into a folder.
package com.intellij.util.io;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.function.Predicate;

public abstract class Decompressor {
  /** What an archive entry says of itself. */
  public static final class Entry {
    public final @NotNull String name;

    public Entry(@NotNull String name) {
      this.name = name;
    }
  }

  /** What to do with a symbolic link that points outside the output folder. */
  public enum EscapingSymlinkPolicy { ALLOW, DISALLOW, RELATIVIZE_ABSOLUTE }

  private @Nullable Predicate<? super Entry> myFilter;

  /** Unpacks only the entries the filter accepts. */
  public @NotNull Decompressor entryFilter(@Nullable Predicate<? super Entry> filter) {
    myFilter = filter;
    return this;
  }

  /** Sets how links escaping the output folder are treated. */
  public @NotNull Decompressor escapingSymlinkPolicy(@NotNull EscapingSymlinkPolicy policy) {
    return this;
  }

  /** Unpacks the archive into {@code outputDir}; this host unpacks nothing. */
  public void extract(@NotNull File outputDir) throws IOException {
  }

  public void extract(@NotNull java.nio.file.Path outputDir) throws IOException {
    extract(outputDir.toFile());
  }

  public static class Zip extends Decompressor {
    public Zip(@NotNull File file) {
    }

    public Zip(@NotNull java.nio.file.Path file) {
    }

    /** Reads the zip extensions (file modes, links) too. */
    public @NotNull Zip withZipExtensions() {
      return this;
    }
  }

  public static class Tar extends Decompressor {
    public Tar(@NotNull File file) {
    }

    public Tar(@NotNull java.nio.file.Path file) {
    }
  }
}
