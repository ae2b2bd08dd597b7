// Stand-in for the host: runs work once the project is initialized (here it always is).
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class StartupManager {
  private static final StartupManager INSTANCE = new StartupManager();

  public static @NotNull StartupManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public void runWhenProjectIsInitialized(@NotNull Runnable runnable) {
    runnable.run();
  }
}
