// Stand-in for the host: the settings shared by the hierarchy views of a project.
package com.intellij.ide.hierarchy;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class HierarchyBrowserManager {
  public static final class State {
    public boolean SORT_ALPHABETICALLY;
  }

  private final State myState = new State();

  public static @NotNull HierarchyBrowserManager getInstance(@NotNull Project project) {
    return new HierarchyBrowserManager();
  }

  public @NotNull State getState() {
    return myState;
  }
}
