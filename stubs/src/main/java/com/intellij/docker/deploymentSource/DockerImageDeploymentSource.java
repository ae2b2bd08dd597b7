// Stand-in for the host: an image to run.
package com.intellij.docker.deploymentSource;

public interface DockerImageDeploymentSource extends DockerDeploymentSource {
}
