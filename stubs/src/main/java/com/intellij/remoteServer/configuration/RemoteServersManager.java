// Stand-in for the host: the list of configured remote servers, kept in memory (a created server is not kept until it is added).
package com.intellij.remoteServer.configuration;

import com.intellij.remoteServer.ServerType;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class RemoteServersManager {
  private static final RemoteServersManager INSTANCE = new RemoteServersManager() {
  };
  private final List<RemoteServer<?>> myServers = new CopyOnWriteArrayList<>();

  public static RemoteServersManager getInstance() {
    return INSTANCE;
  }

  public @NotNull List<RemoteServer<?>> getServers() {
    return new ArrayList<>(myServers);
  }

  public void addServer(@NotNull RemoteServer<?> server) {
    myServers.add(server);
  }

  public void removeServer(@NotNull RemoteServer<?> server) {
    myServers.remove(server);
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

  /** The added servers of the type. */
  @SuppressWarnings("unchecked")
  public @NotNull <C extends ServerConfiguration> List<RemoteServer<C>> getServers(@NotNull ServerType<C> type) {
    List<RemoteServer<C>> servers = new ArrayList<>();
    for (RemoteServer<?> server : myServers) {
      if (server.getType() == type) servers.add((RemoteServer<C>)server);
    }
    return servers;
  }
}
