// Stand-in for the host: helpers for running UI work of the application.
package com.intellij.ui;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class AppUIUtil {
  private AppUIUtil() {
  }

  /** Runs the runnable later on the UI thread. */
  public static void invokeOnEdt(@NotNull Runnable runnable) {
    ApplicationManager.getApplication().invokeLater(runnable);
  }

  /** Runs the runnable later on the UI thread, unless the project has been disposed by then. */
  public static void invokeLaterIfProjectAlive(@NotNull Project project, @NotNull Runnable runnable) {
    ApplicationManager.getApplication().invokeLater(() -> {
      if (!project.isDisposed()) runnable.run();
    });
  }
}
