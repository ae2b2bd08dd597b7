// Stand-in for the host: the configured remote servers, an application service (none here: the host's settings are not
// here, and a created server is not kept).
package com.intellij.remoteServer.configuration;

import com.intellij.remoteServer.ServerType;
import org.jetbrains.annotations.NotNull;

import com.intellij.openapi.application.ApplicationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class RemoteServersManager {
  private static final RemoteServersManager INSTANCE = new RemoteServersManager() {
  };

  public static RemoteServersManager getInstance() {
    return ApplicationManager.getApplication().getService(RemoteServersManager.class);
  }

  public @NotNull List<RemoteServer<?>> getServers() {
    return Collections.emptyList();
  }

  public @NotNull <C extends ServerConfiguration> RemoteServer<C> createServer(@NotNull ServerType<C> type, @NotNull String name) {
    C configuration = type.createDefaultConfiguration();
    return new RemoteServer<>() {
      @Override
      public @NotNull String getName() {
        return name;
      }

      @Override
      public @NotNull C getConfiguration() {
        return configuration;
      }
    };
  }

  /** The configured servers of the type. */
  @SuppressWarnings("unchecked")
  public @NotNull <C extends ServerConfiguration> List<RemoteServer<C>> getServers(@NotNull ServerType<C> type) {
    List<RemoteServer<C>> servers = new ArrayList<>();
    for (RemoteServer<?> server : getServers()) {
      if (server.getType() == type) servers.add((RemoteServer<C>)server);
    }
    return servers;
  }
}
