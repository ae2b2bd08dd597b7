// Stand-in for the host: the settings the Docker agent connects with.
package com.intellij.docker.agent;

public interface DockerAgentConfig {
}
