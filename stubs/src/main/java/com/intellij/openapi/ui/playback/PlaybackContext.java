// Stand-in for the host: what a performance-test script command runs in (its project, and where it reports).
package com.intellij.openapi.ui.playback;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PlaybackContext {
  @NotNull Project getProject();

  /** Reports a message for the given line of the script. */
  void message(@Nullable String text, int line);
}
