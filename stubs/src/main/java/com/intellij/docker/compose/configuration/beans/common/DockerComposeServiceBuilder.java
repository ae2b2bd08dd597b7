// Stand-in for the host: builds a service of a compose override file (keeps nothing here).
package com.intellij.docker.compose.configuration.beans.common;

import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumesFrom;

import java.util.List;
import java.util.Map;

public class DockerComposeServiceBuilder<S, B> {
  public DockerComposeServiceBuilder<S, B> withEntrypoint(String... entrypoint) {
    return this;
  }

  public DockerComposeServiceBuilder<S, B> withEntrypointLine(String entrypoint) {
    return this;
  }

  public DockerComposeServiceBuilder<S, B> withCommand(String... command) {
    return this;
  }

  public DockerComposeServiceBuilder<S, B> withWorkingDir(String workingDir) {
    return this;
  }

  public DockerComposeServiceBuilder<S, B> withEnvironment(Map<String, String> environment) {
    return this;
  }

  public DockerComposeServiceBuilder<S, B> withVolumesFrom(DockerVolumesFrom[] volumesFrom) {
    return this;
  }

  public DockerComposeServiceBuilder<S, B> withBindVolumes(DockerVolumeBinding[] bindings) {
    return this;
  }

  public DockerComposeServiceBuilder<S, B> withPorts(List<DockerComposePort> ports) {
    return this;
  }

  public DockerComposeServiceBuilder<S, B> withUser(String user) {
    return this;
  }

  public DockerComposeServiceBuilder<S, B> withRestartPolicy(RestartPolicy restartPolicy) {
    return this;
  }

  public DockerComposeServiceBuilder<S, B> withStdinOpen(boolean stdinOpen) {
    return this;
  }
}
