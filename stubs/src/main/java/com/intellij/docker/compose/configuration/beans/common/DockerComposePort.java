// Stand-in for the host: a port of a compose service.
package com.intellij.docker.compose.configuration.beans.common;

public class DockerComposePort {
}
