/*
 * Checks that the three Docker image actions are registered, and that PullImageAction is shown and
 * enabled according to the tree node it is given. Pull is shown on a server of the Docker cloud
 * type but not on one with a null type, and it is disabled on a server node that has no
 * connection. It is shown and enabled on the Images group but hidden and disabled on the
 * Containers group. Nodes are built from anonymous RemoteServer and Deployment stubs, so no engine
 * or connection is involved.
 */
package com.intellij.docker.action;

import com.intellij.docker.DockerCloudType;
import com.intellij.docker.DockerServerRuntimeInstance;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeStructure;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DockerImageActionsTest {
  /**
   * Builds a server node named "Docker" with a placeholder configuration and the given type;
   * passing null gives a server that is not of the Docker type.
   */
  private static ServersTreeStructure.RemoteServerNode server(ServerType<?> type) {
    return new ServersTreeStructure.RemoteServerNode(new RemoteServer<Object>() {
      @Override public @NotNull String getName() { return "Docker"; }
      @Override public @NotNull Object getConfiguration() { return new Object(); }
      @Override public ServerType<?> getType() { return type; }
    });
  }

  /**
   * Wraps a group runtime in a deployment node named "group" under the given server node, as the
   * Images and Containers groups appear in the tree.
   */
  private static ServersTreeStructure.DeploymentNodeImpl group(DeploymentRuntime runtime, ServersTreeStructure.RemoteServerNode server) {
    return new ServersTreeStructure.DeploymentNodeImpl(new Deployment() {
      @Override public @NotNull String getName() { return "group"; }
      @Override public DeploymentRuntime getRuntime() { return runtime; }
    }, server);
  }

  @Test
  void pullIsOfferedOnDockerServersAndOnTheirImagesGroupOnly() {
    PullImageAction pull = (PullImageAction)ActionManager.getInstance().getAction("Docker.PullImage");
    assertNotNull(pull);
    assertInstanceOf(PushImageAction.class, ActionManager.getInstance().getAction("Docker.PushImage"));
    assertInstanceOf(CreateContainerAction.class, ActionManager.getInstance().getAction("Docker.CreateContainer"));

    ServersTreeStructure.RemoteServerNode docker = server(DockerCloudType.getInstance());
    assertTrue(pull.isVisible4(docker));
    assertFalse(pull.isVisible4(server(null)));
    // A server node needs a live connection.
    assertFalse(pull.isEnabled4(docker));

    // Both group runtimes are built with null arguments, and the visibility and enabled checks
    // below use them as they are.
    ServersTreeStructure.DeploymentNodeImpl images =
      group(new DockerServerRuntimeInstance.ImagesApplicationGroupRuntime(null, null), docker);
    ServersTreeStructure.DeploymentNodeImpl containers =
      group(new DockerServerRuntimeInstance.ContainersApplicationGroupRuntime(null, null), docker);
    assertTrue(pull.isEnabled4(images));
    assertTrue(pull.isVisible4(images));
    assertFalse(pull.isEnabled4(containers));
    assertFalse(pull.isVisible4(containers));
    // For an Images group node, getRemoteServer returns the very server instance held by its
    // parent server node.
    assertSame(docker.getServer(), PullImageAction.getRemoteServer(images));
  }
}
