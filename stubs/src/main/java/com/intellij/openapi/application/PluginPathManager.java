// Stand-in for the host: where a plug-in's files and resources lie.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public final class PluginPathManager {
  private PluginPathManager() {
  }

  public static @NotNull File getPluginHome(@NotNull String subdirectoryName) {
    return new File(subdirectoryName);
  }

  /**
   * The resource as a file when the plug-in's class loader finds it on disk, otherwise null.
   */
  public static @Nullable File getPluginResource(@NotNull Class<?> pluginClass, @NotNull String resourceName) {
    URL url = pluginClass.getClassLoader().getResource(resourceName);
    if (url == null || !"file".equals(url.getProtocol())) return null;
    try {
      return new File(url.toURI());
    }
    catch (URISyntaxException e) {
      return null;
    }
  }
}
