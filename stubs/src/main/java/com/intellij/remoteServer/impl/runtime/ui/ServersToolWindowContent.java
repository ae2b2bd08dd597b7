// Stand-in for the host: the content of the servers tool window.
package com.intellij.remoteServer.impl.runtime.ui;

import com.intellij.openapi.project.Project;

import javax.swing.JPanel;

public class ServersToolWindowContent extends JPanel {
  private final Project myProject;
  private final Builder myBuilder = new Builder();

  public ServersToolWindowContent(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }

  public Builder getBuilder() {
    return myBuilder;
  }

  /** Rebuilds the servers tree. */
  public static class Builder {
    public void queueUpdate() {
    }
  }

  /** Selects a deployment of a connection in the tree (no tree here). */
  public void select(com.intellij.remoteServer.runtime.ServerConnection<?> connection, String deploymentName) {
  }
}
