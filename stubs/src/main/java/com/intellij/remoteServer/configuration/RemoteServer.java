// Stand-in for the host: a configured remote server.
package com.intellij.remoteServer.configuration;

import org.jetbrains.annotations.NotNull;

public interface RemoteServer<C> {
  @NotNull String getName();

  @NotNull C getConfiguration();

  default com.intellij.remoteServer.ServerType<?> getType() {
    return null;
  }
}
