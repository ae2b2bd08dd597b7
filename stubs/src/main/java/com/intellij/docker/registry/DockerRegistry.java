// Stand-in for the host: a Docker registry account.
package com.intellij.docker.registry;

public class DockerRegistry {
  public Object getAuthConfig() {
    return null;
  }
}
