// Stand-in for the host: the list of configured remote servers (none here; created servers are not kept).
package com.intellij.remoteServer.configuration;

import com.intellij.remoteServer.ServerType;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public abstract class RemoteServersManager {
  private static final RemoteServersManager INSTANCE = new RemoteServersManager() {
  };

  public static RemoteServersManager getInstance() {
    return INSTANCE;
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

  public @NotNull <C extends ServerConfiguration> List<RemoteServer<C>> getServers(@NotNull ServerType<C> type) {
    return Collections.emptyList();
  }
}
