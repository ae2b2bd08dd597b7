// Stand-in for the host: a version 1 compose file, whose top-level keys are the services.
package com.intellij.docker.compose.configuration.beans.v1;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeService;

import java.util.LinkedHashMap;
import java.util.Map;

public class DockerComposeConfigurationV1 extends DockerComposeConfiguration {
  private final Map<String, DockerComposeService> myServices = new LinkedHashMap<>();

  @JsonAnySetter
  public void setService(String name, DockerComposeService service) {
    myServices.put(name, service);
  }

  public Map<String, DockerComposeService> getServices() {
    return myServices;
  }
}
