// Stand-in for the host: the Ruby plug-in's process handler that can open port tunnels.
package org.jetbrains.plugins.ruby.ruby.run;

import com.intellij.execution.ExecutionException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RubyProcessHandlerEx {
  void addTunnel(@NotNull PortForwarding portForwarding) throws ExecutionException;

  int addTunnelForRemoteServer(int remoteServerPort) throws ExecutionException;

  @Nullable String getCommandLine();
}
