// Stand-in for the host: the icon manager; a missing image gives a blank placeholder icon.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.net.URL;

public class IconManager {
  private static final IconManager ourInstance = new IconManager();

  public static @NotNull IconManager getInstance() {
    return ourInstance;
  }

  public @NotNull Icon loadRasterizedIcon(@NotNull String path, @NotNull ClassLoader classLoader, long cacheKey, int flags) {
    URL url = classLoader.getResource(path);
    return url != null ? new ImageIcon(url) : new ImageIcon();
  }
}
