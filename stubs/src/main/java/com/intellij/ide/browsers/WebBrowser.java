// Stand-in for the host: a browser the IDE knows how to start.
package com.intellij.ide.browsers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WebBrowser {
  public abstract @NotNull String getId();

  /** The browser's executable, or null when none is set. */
  public abstract @Nullable String getPath();

  public abstract @Nullable BrowserSpecificSettings getSpecificSettings();
}
