// Stand-in for the host: told when the deployment settings change.
package com.jetbrains.plugins.webDeployment;

public interface DeploymentConfigChangeListener {
  default void deploymentConfigChanged() {
  }

  default void optionsChanged() {
  }

  default void excludedPathsChanged() {
  }
}
