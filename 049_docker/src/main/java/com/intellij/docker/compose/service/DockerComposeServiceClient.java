/*
 * Each call builds a fresh command paired with a fresh executor bound to the same compose client,
 * so commands share the client but no settings. getInstance wraps the client anew on every call.
 */
package com.intellij.docker.compose.service;

import com.intellij.docker.compose.DockerComposeClient;
import com.intellij.docker.compose.service.commands.ComposeServiceRunCmd;
import com.intellij.docker.compose.service.commands.ComposeServiceRunCmdExec;
import com.intellij.docker.compose.service.commands.ComposeServiceUpCmd;
import com.intellij.docker.compose.service.commands.ComposeServiceUpCmdExec;

/**
 * Creates the compose service commands of one compose client; each command's exec() runs it
 * through that client.
 */
public class DockerComposeServiceClient {
  private final DockerComposeClient myClient;

  /**
   * The constructor is private, so instances come only from getInstance.
   */
  private DockerComposeServiceClient(DockerComposeClient client) {
    myClient = client;
  }

  public static DockerComposeServiceClient getInstance(DockerComposeClient client) {
    return new DockerComposeServiceClient(client);
  }

  public ComposeServiceUpCmd upServicesCmd() {
    return new ComposeServiceUpCmd(new ComposeServiceUpCmdExec(myClient));
  }

  public ComposeServiceRunCmd runServiceCmd() {
    return new ComposeServiceRunCmd(new ComposeServiceRunCmdExec(myClient));
  }
}
