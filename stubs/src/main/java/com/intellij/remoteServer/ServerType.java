// Stand-in for the host: a kind of remote server (registered as a remoteServerType extension).
package com.intellij.remoteServer;

import com.intellij.remoteServer.configuration.ServerConfiguration;
import org.jetbrains.annotations.NotNull;

public abstract class ServerType<C extends ServerConfiguration> {
  private final String myId;

  protected ServerType(@NotNull String id) {
    myId = id;
  }

  public final @NotNull String getId() {
    return myId;
  }

  public abstract @NotNull String getPresentableName();

  public abstract @NotNull C createDefaultConfiguration();
}
