// Stand-in for the host: a docker-compose file to deploy.
package com.intellij.docker.deploymentSource;

public interface DockerComposeDeploymentSource extends DockerDeploymentSource {
}
