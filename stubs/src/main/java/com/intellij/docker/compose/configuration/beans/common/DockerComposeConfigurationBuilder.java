// Stand-in for the host: builds a compose override file (keeps nothing here).
package com.intellij.docker.compose.configuration.beans.common;

import com.intellij.docker.compose.configuration.beans.v2.DockerComposeConfigurationV2;

public class DockerComposeConfigurationBuilder<C, S, B> {
  public DockerComposeServiceBuilder<S, B> addService(String serviceName) {
    return new DockerComposeServiceBuilder<>();
  }

  public DockerComposeConfiguration build() {
    return new DockerComposeConfigurationV2();
  }
}
