// Stand-in for the host: the names the running product goes by.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public final class ApplicationNamesInfo {
  private static final ApplicationNamesInfo INSTANCE = new ApplicationNamesInfo();

  public static @NotNull ApplicationNamesInfo getInstance() {
    return INSTANCE;
  }

  public @NotNull String getFullProductName() {
    return "IDE";
  }
}
