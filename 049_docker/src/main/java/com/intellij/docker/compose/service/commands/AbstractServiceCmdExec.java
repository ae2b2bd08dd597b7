/*
 * Subclasses reach the engine through the compose client. Local paths are translated with the
 * Docker account of that client's runtime, read again at each call.
 */
package com.intellij.docker.compose.service.commands;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.compose.DockerComposeClient;
import com.intellij.docker.remote.run.runtime.DockerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the compose service executors: the client they run through and its engine's view of
 * local paths.
 */
public abstract class AbstractServiceCmdExec {
  private final DockerComposeClient myClient;

  protected AbstractServiceCmdExec(@NotNull DockerComposeClient client) {
    myClient = client;
  }

  @NotNull
  protected DockerComposeClient getDockerComposeClient() {
    return myClient;
  }

  protected DockerCloudConfiguration getConfiguration() {
    return myClient.getDockerRuntime().getAccount();
  }

  @Nullable
  protected String toDockerEngineNullablePath(@Nullable String localPath) {
    return localPath == null ? null : DockerUtil.toDockerEnginePath(getConfiguration(), localPath);
  }
}
