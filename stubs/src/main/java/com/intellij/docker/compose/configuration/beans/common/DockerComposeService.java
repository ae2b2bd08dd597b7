// Stand-in for the host: a service of a docker-compose file (only the keys read here; others are skipped).
package com.intellij.docker.compose.configuration.beans.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DockerComposeService {
  public String image;
  public DockerComposeEnvironment environment;

  public String getImage() {
    return image;
  }

  public DockerComposeEnvironment getEnvironment() {
    return environment;
  }
}
