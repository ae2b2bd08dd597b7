// Stand-in for the host: opens the settings dialog (the headless host shows none).
package com.intellij.ide.actions;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ShowSettingsUtilImpl {
  private ShowSettingsUtilImpl() {
  }

  public static void showSettingsDialog(@Nullable Project project, @Nullable String idToSelect, @NotNull String filter) {
  }
}
