package com.intellij.lang.javascript.service.protocol;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/** A path of a file on the local machine, as the language service protocol passes it. */
public final class LocalFilePath {
  private final String path;

  private LocalFilePath(@NotNull String path) {
    this.path = path;
  }

  @Contract("null -> null; !null -> !null")
  public static @Nullable LocalFilePath create(@Nullable String path) {
    return path == null ? null : new LocalFilePath(path);
  }

  public static @NotNull LocalFilePath createNotNull(@NotNull String path) {
    return new LocalFilePath(path);
  }

  /** The path as the local file system writes it. */
  public static @NotNull String asLocalFilePath(@NotNull java.nio.file.Path path) {
    return path.toString();
  }

  public static @Nullable String getPath(@Nullable LocalFilePath path) {
    return path == null ? null : path.path;
  }

  public @NotNull String getPath() {
    return path;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LocalFilePath other && path.equals(other.path);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(path);
  }

  @Override
  public String toString() {
    return path;
  }
}
