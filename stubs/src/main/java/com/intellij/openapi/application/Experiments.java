// Stand-in for the host: the experimental features switched on by the user (none here).
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public final class Experiments {
  private static final Experiments INSTANCE = new Experiments();

  public static @NotNull Experiments getInstance() {
    return INSTANCE;
  }

  public boolean isFeatureEnabled(@NotNull String featureId) {
    return false;
  }
}
