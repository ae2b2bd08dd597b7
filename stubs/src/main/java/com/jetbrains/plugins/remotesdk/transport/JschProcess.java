// Stand-in for the host: a process started over an SSH session, with its port tunnels.
package com.jetbrains.plugins.remotesdk.transport;

import com.intellij.remote.RemoteProcess;
import com.intellij.remote.RemoteSdkException;

public abstract class JschProcess extends RemoteProcess {
  public void addLocalTunnel(int localPort, int remotePort) throws com.intellij.execution.ExecutionException {
  }

  public void addRemoteTunnel(int remotePort, String host, int localPort) throws com.intellij.execution.ExecutionException {
  }

  public void removeLocalTunnel(int localPort) throws RemoteSdkException {
  }
}
