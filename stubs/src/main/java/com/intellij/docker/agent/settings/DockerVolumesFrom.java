// Stand-in for the host: a container whose volumes are shared.
package com.intellij.docker.agent.settings;

public interface DockerVolumesFrom {
}
