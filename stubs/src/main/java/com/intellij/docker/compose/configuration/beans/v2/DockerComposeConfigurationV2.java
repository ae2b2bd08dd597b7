// Stand-in for the host: a version 2 compose file (only the keys read here; others are skipped).
package com.intellij.docker.compose.configuration.beans.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeService;

import java.util.LinkedHashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DockerComposeConfigurationV2 extends DockerComposeConfiguration {
  public String version;
  public Map<String, DockerComposeService> services = new LinkedHashMap<>();

  public String getVersion() {
    return version;
  }

  public Map<String, DockerComposeService> getServices() {
    return services;
  }
}
