// Stand-in for the host: told when the deployment settings change.
package com.jetbrains.plugins.webDeployment;

public interface DeploymentConfigChangeListener {
  void deploymentConfigChanged();

  void optionsChanged();

  void excludedPathsChanged();
}
