// Stand-in for the host: names a deployment after its source.
package com.intellij.remoteServer.util;

import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import org.jetbrains.annotations.NotNull;

public interface CloudDeploymentNameProvider {
  CloudDeploymentNameProvider DEFAULT_NAME_PROVIDER = source -> source.getPresentableName();

  @NotNull String getDeploymentName(@NotNull DeploymentSource source);
}
