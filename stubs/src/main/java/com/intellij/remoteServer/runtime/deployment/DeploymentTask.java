// Stand-in for the host: a request to deploy a source with a configuration.
package com.intellij.remoteServer.runtime.deployment;

import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import org.jetbrains.annotations.NotNull;

public interface DeploymentTask<D extends DeploymentConfiguration> {
  @NotNull DeploymentSource getSource();

  @NotNull D getConfiguration();

  @NotNull Project getProject();
}
