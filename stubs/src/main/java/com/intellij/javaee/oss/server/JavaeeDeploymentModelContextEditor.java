// Stand-in for the host: the editor of a deployment's context root.
package com.intellij.javaee.oss.server;

import com.intellij.javaee.deployment.DeploymentModel;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.util.Factory;

public class JavaeeDeploymentModelContextEditor extends SettingsEditor<JavaeeDeploymentModelWithContext> {
  public JavaeeDeploymentModelContextEditor(Factory<? extends DeploymentModel> modelFactory, String caption) {
  }
}
