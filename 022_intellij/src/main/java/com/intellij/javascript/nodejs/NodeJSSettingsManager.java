package com.intellij.javascript.nodejs;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/** Where a Node.js action sends the user whose interpreter settings need fixing. */
public interface NodeJSSettingsManager {
  /** Opens the project's Node.js settings; the host here shows no settings screens, so nothing opens. */
  static void editSettingsAppropriately(@NotNull Project project) {
  }
}
