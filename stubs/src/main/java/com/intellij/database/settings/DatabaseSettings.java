// Stand-in for the host: the database tool's settings, with their defaults.
package com.intellij.database.settings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseSettings {
  private static final DatabaseSettings INSTANCE = new DatabaseSettings();

  public static @NotNull DatabaseSettings getSettings() {
    return INSTANCE;
  }

  public int getMaxLobLength() {
    return 1024;
  }

  public boolean isLimitPageSize() {
    return true;
  }

  public int getPageSize() {
    return 500;
  }
}
