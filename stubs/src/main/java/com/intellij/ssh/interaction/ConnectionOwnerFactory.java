// Stand-in for the host: who owns the dialogs an SSH connection shows.
package com.intellij.ssh.interaction;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public final class ConnectionOwnerFactory {
  private ConnectionOwnerFactory() {
  }

  public static Object createConnectionOwnerWithDialogMessages(@Nullable Project project) {
    return project;
  }
}
