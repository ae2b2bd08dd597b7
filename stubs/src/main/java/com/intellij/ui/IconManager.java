// Stand-in for the host: the icon manager; a missing image gives a blank placeholder icon.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public class IconManager {
  private static final IconManager ourInstance = new IconManager();

  public static @NotNull IconManager getInstance() {
    return ourInstance;
  }

  public @NotNull Icon getIcon(@NotNull String path, @NotNull Class<?> aClass) {
    return com.intellij.openapi.util.IconLoader.getIcon(path, aClass);
  }

  public @NotNull Icon loadRasterizedIcon(@NotNull String path, @NotNull ClassLoader classLoader, long cacheKey, int flags) {
    return com.intellij.openapi.util.IconLoader.findIcon(classLoader.getResource(path));
  }
}
