// Stand-in for the host: the kind of "image" deployment sources.
package com.intellij.docker.deploymentSource;

import com.intellij.remoteServer.configuration.deployment.DeploymentSource;

import java.io.File;

public class DockerImageDeploymentSourceType {
  private static final DockerImageDeploymentSourceType INSTANCE = new DockerImageDeploymentSourceType();

  public static DockerImageDeploymentSourceType getInstance() {
    return INSTANCE;
  }

  public DeploymentSource getDeploymentSource() {
    return new DockerImageDeploymentSource() {
      @Override
      public String getPresentableDeploymentName(com.intellij.docker.DockerDeploymentConfiguration configuration,
                                                 boolean hasDeploymentRuntime) {
        return "Image";
      }

      @Override
      public File getFile() {
        return null;
      }

      @Override
      public String getPresentableName() {
        return "Image";
      }
    };
  }
}
