// Stand-in for the host: a port of a docker-compose service, as the Docker plug-in's agent describes it.
package com.intellij.docker.agent.compose.beans;

public class DockerComposePort {
}
