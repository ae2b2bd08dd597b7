// Stand-in for the host: a port of a compose service.
package com.intellij.docker.compose.configuration.beans.common;

public class DockerComposePort {
  private String myHostIp;
  private Integer myPublished;
  private Integer myTarget;

  public DockerComposePort() {
  }

  public DockerComposePort(String hostIp, Integer published, Integer target) {
    myHostIp = hostIp;
    myPublished = published;
    myTarget = target;
  }

  public String getHostIp() {
    return myHostIp;
  }

  public Integer getPublished() {
    return myPublished;
  }

  public Integer getTarget() {
    return myTarget;
  }
}
