// Stand-in for the host: the nodes of the servers tree.
package com.intellij.remoteServer.impl.runtime.ui.tree;

import com.intellij.remoteServer.configuration.RemoteServer;

public class ServersTreeStructure {
  public static class RemoteServerNode implements ServersTreeNode {
    private final RemoteServer<?> myServer;

    public RemoteServerNode(RemoteServer<?> server) {
      myServer = server;
    }

    public RemoteServer<?> getServer() {
      return myServer;
    }

    public RemoteServer<?> getValue() {
      return myServer;
    }

    /**
     * Always false in this stub; the platform's node reports whether the connection to its server
     * is established.
     */
    public boolean isConnected() {
      return false;
    }
  }

  public static class DeploymentNodeImpl implements DeploymentNode {
    private final com.intellij.remoteServer.runtime.Deployment myDeployment;
    private final RemoteServerNode myServerNode;

    public DeploymentNodeImpl(com.intellij.remoteServer.runtime.Deployment deployment, RemoteServerNode serverNode) {
      myDeployment = deployment;
      myServerNode = serverNode;
    }

    @Override
    public com.intellij.remoteServer.runtime.Deployment getDeployment() {
      return myDeployment;
    }

    @Override
    public RemoteServerNode getServerNode() {
      return myServerNode;
    }
  }
}
