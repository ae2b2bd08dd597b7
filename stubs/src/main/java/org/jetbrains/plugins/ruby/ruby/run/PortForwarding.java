// Stand-in for the host: the Ruby plug-in's port tunnel between this machine and a remote one.
package org.jetbrains.plugins.ruby.ruby.run;

import org.jetbrains.annotations.NotNull;

public final class PortForwarding {
  public enum Direction { REMOTE_TO_LOCAL, LOCAL_TO_REMOTE }

  private final Direction myDirection;
  private final String myLocalHostName;
  private final int myRemotePort;
  private final int myLocalPort;

  private PortForwarding(@NotNull Direction direction, @NotNull String localHostName, int remotePort, int localPort) {
    myDirection = direction;
    myLocalHostName = localHostName;
    myRemotePort = remotePort;
    myLocalPort = localPort;
  }

  /** Connections to the remote port reach the local port on the given host. */
  public static @NotNull PortForwarding remoteToLocal(@NotNull String localHostName, int remotePort, int localPort) {
    return new PortForwarding(Direction.REMOTE_TO_LOCAL, localHostName, remotePort, localPort);
  }

  /** Connections to the local port on the given host reach the remote port. */
  public static @NotNull PortForwarding localToRemote(@NotNull String localHostName, int localPort, int remotePort) {
    return new PortForwarding(Direction.LOCAL_TO_REMOTE, localHostName, remotePort, localPort);
  }

  public @NotNull Direction getDirection() {
    return myDirection;
  }

  public @NotNull String getLocalHostName() {
    return myLocalHostName;
  }

  public int getRemotePort() {
    return myRemotePort;
  }

  public int getLocalPort() {
    return myLocalPort;
  }

  @Override
  public String toString() {
    return myDirection + " " + myLocalHostName + ":" + myLocalPort + " <-> " + myRemotePort;
  }
}
