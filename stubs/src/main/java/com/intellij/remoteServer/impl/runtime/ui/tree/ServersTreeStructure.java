// Stand-in for the host: the nodes of the servers tree.
package com.intellij.remoteServer.impl.runtime.ui.tree;

import com.intellij.remoteServer.configuration.RemoteServer;

public class ServersTreeStructure {
  public static class RemoteServerNode {
    private final RemoteServer<?> myServer;

    public RemoteServerNode(RemoteServer<?> server) {
      myServer = server;
    }

    public RemoteServer<?> getServer() {
      return myServer;
    }

    public boolean isConnected() {
      return false;
    }
  }
}
