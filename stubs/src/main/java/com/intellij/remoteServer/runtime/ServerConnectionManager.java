// Stand-in for the host: the registry of server connections (no remote server here: connecting reports an error).
package com.intellij.remoteServer.runtime;

import com.intellij.remoteServer.configuration.RemoteServer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ServerConnectionManager {
  private static final ServerConnectionManager INSTANCE = new ServerConnectionManager() {
  };

  public static @NotNull ServerConnectionManager getInstance() {
    return INSTANCE;
  }

  public @Nullable <C> ServerConnection getConnection(@NotNull RemoteServer<C> server) {
    return null;
  }

  public @NotNull <C> ServerConnection createTemporaryConnection(@NotNull RemoteServer<C> server) {
    return callback -> callback.errorOccurred("No remote server is reachable here");
  }
}
