// Stand-in for the host: the artifacts a server configuration deploys.
package com.intellij.javaee.deployment;

public interface DeploymentSettings {
  void removeModel(DeploymentModel model);
}
