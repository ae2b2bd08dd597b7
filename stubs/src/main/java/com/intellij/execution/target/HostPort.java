// Stand-in for the host: a host name and a port.
package com.intellij.execution.target;

import org.jetbrains.annotations.NotNull;

public record HostPort(@NotNull String host, int port) {
  public @NotNull String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }
}
