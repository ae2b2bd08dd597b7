// Stand-in for the host: progress reported by the Docker agent.
package com.intellij.docker.agent;

public interface DockerAgentProgressCallback {
}
