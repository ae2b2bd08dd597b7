// Stand-in for the host: the Docker agent's container settings from the run configuration UI.
package com.intellij.docker.agent;

import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Link;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.api.model.Volume;
import com.github.dockerjava.api.model.VolumesFrom;

public class DockerAgentContainerConfigImpl {
  public Bind[] createCmdVolumeBindings() {
    return null;
  }

  public String getUser() {
    return null;
  }

  public String[] getCommand() {
    return null;
  }

  public String[] getEntrypoint() {
    return null;
  }

  public String[] createCmdEnvVars() {
    return null;
  }

  public String[] getExtraHosts() {
    return null;
  }

  public Link[] createCmdLinks() {
    return null;
  }

  public Boolean getNetworkDisabled() {
    return null;
  }

  public String getNetworkMode() {
    return null;
  }

  public Ports createCmdPortBindings() {
    return null;
  }

  public ExposedPort[] createCmdExposedPorts() {
    return null;
  }

  public Boolean getPublishAllPorts() {
    return null;
  }

  public Volume[] createCmdVolumes() {
    return null;
  }

  public VolumesFrom[] createCmdVolumesFrom() {
    return null;
  }

  public String getWorkingDir() {
    return null;
  }

  public String getContainerName() {
    return null;
  }
}
