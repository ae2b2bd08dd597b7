// Stand-in for the host: container settings produced by the Docker agent.
package com.intellij.docker.agent.settings;

public interface DockerAgentContainerConfig {
}
