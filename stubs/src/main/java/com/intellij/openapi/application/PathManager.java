// Stand-in for the host: where the IDE keeps its files (the system directory under the temp directory here).
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public final class PathManager {
  private PathManager() {
  }

  public static @NotNull String getSystemPath() {
    return System.getProperty("idea.system.path", System.getProperty("java.io.tmpdir") + "/ide-system");
  }

  public static @NotNull java.nio.file.Path getSystemDir() {
    return java.nio.file.Path.of(getSystemPath());
  }

  public static @NotNull String getConfigPath() {
    return System.getProperty("idea.config.path", System.getProperty("java.io.tmpdir") + "/ide-config");
  }

  public static @NotNull String getHomePath() {
    return System.getProperty("idea.home.path", System.getProperty("user.dir"));
  }

  public static @NotNull String getPreInstalledPluginsPath() {
    return getHomePath() + "/plugins";
  }

  /** The path made absolute against the working directory. */
  public static @NotNull String getAbsolutePath(@NotNull String path) {
    return new java.io.File(path).getAbsolutePath();
  }
}
