/*
 * Pulls a Docker image into a server chosen in the servers tree, either from the Docker server
 * node or from its images group node. The action resolves the node's remote server, connects if
 * needed, shows a pull dialog that fills a DockerRepositoryModel, and asks the server runtime to
 * pull with that model. On success, ImageSelectionCase recomputes the deployments and selects in
 * the tree the first one whose repo tags contain the pulled tag. Visibility limits the action to
 * Docker server nodes and to images groups whose server can be resolved.
 */
package com.intellij.docker.action;

import com.intellij.docker.DockerApplicationRuntime;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.DockerServerRuntimeInstance;
import com.intellij.docker.DockerServerRuntimeInstance.ImagesApplicationGroupRuntime;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.docker.registry.DockerRepositoryModel;
import com.intellij.docker.registry.PullImageConfigurable;
import com.intellij.docker.stats.DockerUsageKind;
import com.intellij.internal.statistic.UsageTrigger;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeNode;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeStructure.DeploymentNodeImpl;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeStructure.RemoteServerNode;
import com.intellij.remoteServer.impl.runtime.ui.tree.actions.ServersTreeAction;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.ServerConnectionManager;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.util.ParameterizedRunnable;
import com.intellij.util.concurrency.Semaphore;
import com.intellij.util.ui.UIUtil;

import icons.DockerIcons;

import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PullImageAction extends ServersTreeAction<ServersTreeNode> {

  public PullImageAction() {
    super(DockerBundle.getText("PullImageAction.text"), DockerBundle.getText("PullImageAction.description"), DockerIcons.PullImage);
  }

  @Override
  protected Class<ServersTreeNode> getTargetNodeClass() {
    return ServersTreeNode.class;
  }

  @Override
  protected boolean isEnabled4(ServersTreeNode servicesTreeNode) {
    if (servicesTreeNode instanceof RemoteServerNode) {
      // A server node is enabled only while connected; any other node only when it is an images
      // group.
      return ((RemoteServerNode)servicesTreeNode).isConnected();
    }
    else {
      return isImagesGroup(servicesTreeNode);
    }
  }

  @Override
  protected void doActionPerformed(@NotNull ServersToolWindowContent content,
                                   AnActionEvent e, ServersTreeNode node) {
    // The node is mapped to its remote server and then to that server's connection; a null node,
    // or one with no server, leaves connection null and the action returns.
    ServerConnection<?> connection = Optional.ofNullable(node).map(PullImageAction::getRemoteServer)
      .map(ServerConnectionManager.getInstance()::getConnection).orElse(null);
    if (connection == null) return;

    // Connecting is asynchronous; the pull dialog opens from the connected callback with a
    // selection callback bound to this connection and tool window.
    connection.connectIfNeeded(new ServerConnector.ConnectionCallback() {
      @Override
      public void connected(@NotNull ServerRuntimeInstance serverRuntimeInstance) {
        doPullImage(content.getProject(), (DockerServerRuntimeInstance)serverRuntimeInstance,
                    new ImageSelectionCase(connection, content));
      }

      @Override
      public void errorOccurred(@NotNull String s) {
      }
    });
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // The usage statistic is recorded before delegating to the base action.
    UsageTrigger.trigger(DockerUsageKind.forActionPerformed(this, e));
    super.actionPerformed(e);
  }

  /**
   * Receives the pulled image's repo tag and selects the matching deployment in the tool window.
   */
  private static class ImageSelectionCase implements ParameterizedRunnable<String> {
    private final ServerConnection<?> myConnection;
    private final ServersToolWindowContent myContent;

    public ImageSelectionCase(ServerConnection<?> connection, ServersToolWindowContent content) {
      myConnection = connection;
      myContent = content;
    }

    @Override
    public void run(String imageRepoTag) {
      Semaphore semaphore = new Semaphore();
      // The semaphore is taken before computeDeployments and released at the start of its
      // callback, so run blocks its calling thread until the deployment list has been recomputed.
      semaphore.down();
      myConnection.computeDeployments(() -> {
        semaphore.up();
        for (Deployment deployment : myConnection.getDeployments()) {
          DockerApplicationRuntime applicationRuntime = (DockerApplicationRuntime)deployment.getRuntime();
          if (applicationRuntime == null) continue;
          Set<String> imageRepoTags = applicationRuntime.getImageRepoTags();
          if (imageRepoTags != null && imageRepoTags.contains(imageRepoTag)) {
            // Selection touches Swing UI, so it runs on the event dispatch thread, immediately if
            // already there.
            UIUtil.invokeLaterIfNeeded(() -> {
              myContent.select(myConnection, deployment.getName());
            });
            // Only the first deployment whose tags contain the pulled tag is selected.
            break;
          }
        }
      });
      semaphore.waitFor();
    }
  }

  private static void doPullImage(Project project,
                                  DockerServerRuntimeInstance serverRuntime,
                                  ParameterizedRunnable<String> onSuccess) {
    DockerRepositoryModel dockerPullModel = new DockerRepositoryModel();
    PullImageConfigurable pullImageConfigurable = new PullImageConfigurable(dockerPullModel);
    // If the dialog is cancelled the pull never starts; otherwise the model holds the values
    // entered in it.
    if (!ShowSettingsUtil.getInstance().editConfigurable(project, pullImageConfigurable)) {
      return;
    }

    serverRuntime.pullImage(dockerPullModel, onSuccess);
  }

  @Override
  protected boolean isVisible4(ServersTreeNode servicesTreeNode) {
    if (servicesTreeNode instanceof RemoteServerNode) {
      RemoteServerNode nodeImpl = (RemoteServerNode)servicesTreeNode;
      // Server nodes are visible only when their server is of the Docker cloud type.
      return nodeImpl.getServer().getType() == DockerCloudType.getInstance();
    }
    else {
      // Images group nodes are visible only when a remote server can be resolved from them.
      return isImagesGroup(servicesTreeNode) && getRemoteServer(servicesTreeNode) != null;
    }
  }

  private static boolean isImagesGroup(ServersTreeNode servicesTreeNode) {
    return servicesTreeNode instanceof DeploymentNodeImpl &&
           isImagesGroup(((DeploymentNodeImpl)servicesTreeNode).getDeployment().getRuntime());
  }

  private static boolean isImagesGroup(@Nullable DeploymentRuntime deploymentRuntime) {
    return deploymentRuntime instanceof ImagesApplicationGroupRuntime;
  }

  protected static RemoteServer<?> getRemoteServer(@Nullable ServersTreeNode node) {
    // A deployment node is first replaced by its server node, so both kinds resolve to the same
    // server; any other node type, or null, yields null.
    ServersTreeNode currentNode = node;
    if (currentNode instanceof DeploymentNodeImpl) {
      currentNode = ((DeploymentNodeImpl)currentNode).getServerNode();
    }
    return currentNode instanceof RemoteServerNode ? ((RemoteServerNode)currentNode).getServer() : null;
  }
}
