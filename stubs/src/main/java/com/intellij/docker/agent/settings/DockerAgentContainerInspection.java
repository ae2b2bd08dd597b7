// Stand-in for the host: what the Docker agent reports of a container.
package com.intellij.docker.agent.settings;

public interface DockerAgentContainerInspection {
}
