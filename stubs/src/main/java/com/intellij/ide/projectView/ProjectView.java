// Stand-in for the host: the Project tool window's views (no pane is shown here).
package com.intellij.ide.projectView;

import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectView {
  private static final ProjectView ourInstance = new ProjectView();

  public static @NotNull ProjectView getInstance(@NotNull Project project) {
    return ourInstance;
  }

  public @Nullable AbstractProjectViewPane getCurrentProjectViewPane() {
    return null;
  }
}
