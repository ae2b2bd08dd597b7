// Stand-in for the host: usage statistics keys of the Docker support.
package com.intellij.docker.stats;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public final class DockerUsageKind {
  private DockerUsageKind() {
  }

  public static String forActionPerformed(AnAction action, AnActionEvent e) {
    return "docker.action." + action.getClass().getSimpleName();
  }
}
