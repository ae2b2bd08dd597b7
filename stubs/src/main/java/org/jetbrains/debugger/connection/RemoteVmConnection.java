// Stand-in for the host: a connection to a virtual machine debugged over a socket.
package org.jetbrains.debugger.connection;

import io.netty.bootstrap.Bootstrap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.debugger.DebugEventListener;
import org.jetbrains.debugger.Vm;

import java.net.InetSocketAddress;

public abstract class RemoteVmConnection<T extends Vm> extends VmConnection<T> {
  private final DebugEventListener myDebugEventListener = new DebugEventListener() {
  };

  /** Connects to the machine at the address; no machine answers here, so the promise stays pending. */
  public @NotNull Promise<T> open(@NotNull InetSocketAddress address) {
    return new AsyncPromise<>();
  }

  /** The address the connection was opened at; none until it is opened. */
  public @org.jetbrains.annotations.Nullable InetSocketAddress getAddress() {
    return null;
  }

  /** The client bootstrap that connects to the address and resolves the machine promise. */
  protected @NotNull Bootstrap createBootstrap(@NotNull InetSocketAddress address, @NotNull AsyncPromise<T> vmResult) {
    return new Bootstrap();
  }

  protected @NotNull DebugEventListener getDebugEventListener() {
    return myDebugEventListener;
  }
}
