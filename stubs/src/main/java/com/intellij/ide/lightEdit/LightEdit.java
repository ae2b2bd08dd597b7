// Stand-in for the host: the light edit mode, where single files are edited without a real project (never used here).
package com.intellij.ide.lightEdit;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public final class LightEdit {
  private LightEdit() {
  }

  /** Whether the project is the light edit mode's own project. */
  public static boolean owns(@Nullable Project project) {
    return false;
  }
}
