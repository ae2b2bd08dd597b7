// Stand-in for the host: the list of browsers configured in the IDE (none here).
package com.intellij.ide.browsers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class WebBrowserManager {
  private static final WebBrowserManager ourInstance = new WebBrowserManager();
  private final List<WebBrowser> myBrowsers = new ArrayList<>();

  public static @NotNull WebBrowserManager getInstance() {
    return ourInstance;
  }

  /** The configured browser with this id, or null (also for a null id). */
  public @Nullable WebBrowser findBrowserById(@Nullable String id) {
    if (id == null) return null;
    for (WebBrowser browser : myBrowsers) {
      if (browser.getId().equals(id)) return browser;
    }
    return null;
  }
}
