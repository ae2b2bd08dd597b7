// Stand-in for the host: what a Docker deployment is made from.
package com.intellij.docker.agent;

public enum DockerAgentSourceType {
  IMAGE, DOCKERFILE
}
