// Stand-in for the host: a node of the servers tree.
package com.intellij.remoteServer.impl.runtime.ui.tree;

public interface ServersTreeNode {
}
