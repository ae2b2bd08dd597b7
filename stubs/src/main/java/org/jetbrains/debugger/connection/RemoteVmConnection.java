// Stand-in for the host: a connection to a virtual machine debugged over a socket.
package org.jetbrains.debugger.connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.debugger.Vm;

import java.net.InetSocketAddress;

public abstract class RemoteVmConnection<T extends Vm> {
  public abstract @NotNull Promise<T> open(@NotNull InetSocketAddress address);

  /** The address the connection was opened at; none until it is opened. */
  public @org.jetbrains.annotations.Nullable InetSocketAddress getAddress() {
    return null;
  }
}
