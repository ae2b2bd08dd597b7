// Stand-in for the host: the test framework's report of an external resource (a download) that could not be reached.
package com.intellij.platform.testFramework.io;

import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NotNull;

public final class ExternalResourcesChecker {
  private ExternalResourcesChecker() {
  }

  /** Reports that the resource at {@code url} is unavailable; this host logs it. */
  public static void reportUnavailability(@NotNull String url, @NotNull Throwable cause) {
    Logger.getInstance(ExternalResourcesChecker.class).warn("External resource unavailable: " + url, cause);
  }
}
