// Stand-in for the host: a translator of scrambled stack traces that the stack-trace analysis offers (registered in the descriptor).
package com.intellij.unscramble;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public interface UnscrambleSupport {
  ExtensionPointName<UnscrambleSupport> EP_NAME = ExtensionPointName.create("com.intellij.unscrambleSupport");

  /** The trace translated with the log file the user chose, or null when it cannot be. */
  @Nullable String unscramble(@NotNull Project project, @NotNull String text, @NotNull String logName, @Nullable JComponent settings);

  @NotNull String getPresentableName();
}
