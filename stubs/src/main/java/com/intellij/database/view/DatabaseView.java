// Stand-in for the host: the database tool windows tree view.
package com.intellij.database.view;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.project.Project;

public class DatabaseView {
  private final DatabaseViewOptions myOptions = new DatabaseViewOptions();

  public static @NotNull DatabaseView getDatabaseView(@NotNull Project project) {
    // Falls back to a new view, unlike the host's project service.
    return project.getService(DatabaseView.class) != null ? project.getService(DatabaseView.class) : new DatabaseView();
  }

  public @NotNull DatabaseViewOptions getViewOptions() {
    return myOptions;
  }
}
