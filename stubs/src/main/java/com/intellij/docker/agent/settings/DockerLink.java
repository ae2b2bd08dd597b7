// Stand-in for the host: a link to another container.
package com.intellij.docker.agent.settings;

public interface DockerLink {
}
