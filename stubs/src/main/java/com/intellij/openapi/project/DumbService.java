// Stand-in for the host: tells whether indexes are being built (they never are here).
package com.intellij.openapi.project;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class DumbService {
  public static boolean isDumb(Project project) {
    return false;
  }

  /** Runs the action at once (indexing never starts here). */
  public static void allowStartingDumbModeInside(@NotNull DumbModePermission permission, @NotNull Runnable runnable) {
    runnable.run();
  }

  public static @NotNull DumbService getInstance(@NotNull Project project) {
    return new DumbService();
  }

  public boolean isDumb() {
    return false;
  }

  /** Indexes are always ready here. */
  public void runWhenSmart(@org.jetbrains.annotations.NotNull Runnable runnable) {
    runnable.run();
  }

  /** Indexes are always ready here: runs the action at once. */
  public void smartInvokeLater(@NotNull Runnable runnable) {
    runnable.run();
  }

  /** Indexes are always ready here: runs the action in a read action at once. */
  public void runReadActionInSmartMode(@NotNull Runnable runnable) {
    com.intellij.openapi.application.ApplicationManager.getApplication().runReadAction(runnable);
  }
}
