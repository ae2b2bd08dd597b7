// Stand-in for the host: whether the user trusts a project enough to run its code (the stand-in host opens only projects it was given, all trusted).
package com.intellij.ide.impl;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class TrustedProjects {
  private TrustedProjects() {
  }

  public static boolean isTrusted(@NotNull Project project) {
    return true;
  }
}
