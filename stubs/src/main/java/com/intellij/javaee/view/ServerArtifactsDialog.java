// Stand-in for the host: the dialog that picks the artifacts a server deploys (headless: cancelled).
package com.intellij.javaee.view;

import com.intellij.javaee.run.configuration.CommonModel;
import com.intellij.openapi.project.Project;

public class ServerArtifactsDialog {
  public ServerArtifactsDialog(Project project, CommonModel strategy) {
  }

  public boolean showAndGet() {
    return false;
  }
}
