/*
 * Checks that commands from DockerComposeServiceClient validate their fields on exec. An up
 * command with no service name and a run command with no configuration path each throw
 * IllegalArgumentException with the expected message. The DockerComposeClient here is built with a
 * null runtime, and both checks still succeed.
 */
package com.intellij.docker.compose.service;

import com.intellij.docker.compose.DockerComposeClient;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DockerComposeServiceClientTest {
  @Test
  void serviceCommandsRunThroughTheirClientsExecutors() {
    DockerComposeServiceClient client = DockerComposeServiceClient.getInstance(new DockerComposeClient(null));
    assertEquals("Compose service name must be defined", assertThrows(IllegalArgumentException.class, () ->
      client.upServicesCmd().withConfigurationPath(List.of("/home/me/app")).exec()).getMessage());
    assertEquals("Compose configuration path must be defined", assertThrows(IllegalArgumentException.class, () ->
      client.runServiceCmd().withServiceName("web").exec()).getMessage());
  }
}
