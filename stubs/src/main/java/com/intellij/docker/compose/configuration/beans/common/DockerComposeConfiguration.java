// Stand-in for the host: a docker-compose file's content (the version-specific beans extend it).
package com.intellij.docker.compose.configuration.beans.common;

public abstract class DockerComposeConfiguration {
}
