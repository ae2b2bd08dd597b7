// Stand-in for the host: hands out a project's code-style settings.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * All projects share one settings object here, unlike the IDE's per-project settings.
 */
public class CodeStyleSettingsManager {
  private static final CodeStyleSettings ourSettings = new CodeStyleSettings();

  private static final CodeStyleSettingsManager ourInstance = new CodeStyleSettingsManager();

  public static @NotNull CodeStyleSettings getSettings(@NotNull Project project) {
    return ourSettings;
  }

  public static @NotNull CodeStyleSettingsManager getInstance(@NotNull Project project) {
    return ourInstance;
  }

  public @NotNull CodeStyleSettings getCurrentSettings() {
    return ourSettings;
  }
}
