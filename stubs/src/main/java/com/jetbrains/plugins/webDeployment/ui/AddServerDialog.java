// Stand-in for the host: asks for the name and kind of a new deployment server (headless: cancelled).
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.awt.Component;

public class AddServerDialog {
  public AddServerDialog(Component parent, boolean projectLevel, Project project) {
  }

  public WebServerConfig showAndReturnResult() {
    return null;
  }
}
