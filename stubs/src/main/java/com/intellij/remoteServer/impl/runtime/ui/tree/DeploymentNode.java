// Stand-in for the host: a deployment node of the servers tree.
package com.intellij.remoteServer.impl.runtime.ui.tree;

import com.intellij.remoteServer.runtime.Deployment;

public interface DeploymentNode extends ServersTreeNode {
  Deployment getDeployment();

  ServersTreeStructure.RemoteServerNode getServerNode();
}
