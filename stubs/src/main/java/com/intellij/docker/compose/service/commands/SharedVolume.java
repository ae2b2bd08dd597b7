// Stand-in for the host: a volume the Docker plug-in shares with the containers of a docker-compose command.
package com.intellij.docker.compose.service.commands;

public class SharedVolume {
}
