/*
 * Adds a Servers tool window action on remote server nodes that creates a project on an OpenShift
 * 3 server. It is visible only for OS3 cloud configurations and enabled only while the node is
 * connected. When run, it reuses the server's existing connection and shows a settings dialog
 * bound to a fresh request config. If the user confirms, that same config object is passed to
 * createProject.
 */
package com.intellij.javaee.openshift.cloud.action;

import com.intellij.icons.AllIcons;
import com.intellij.javaee.openshift.agent.cloud.os3.OS3ProjectRequestConfigImpl;
import com.intellij.javaee.openshift.cloud.OS3ServerRuntimeInstance;
import com.intellij.javaee.openshift.cloud.OSBundle;
import com.intellij.javaee.openshift.cloud.OSCloudConfiguration;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeStructure;
import com.intellij.remoteServer.impl.runtime.ui.tree.actions.ServersTreeAction;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.ServerConnectionManager;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class CreateProjectAction extends ServersTreeAction<ServersTreeStructure.RemoteServerNode> {
  public CreateProjectAction() {
    super(OSBundle.getText("OS3.action.createProject.title"), OSBundle.getText("OS3.action.createProject.description"),
          AllIcons.General.Add);
  }

  @Override
  protected Class<ServersTreeStructure.RemoteServerNode> getTargetNodeClass() {
    return ServersTreeStructure.RemoteServerNode.class;
  }

  @Override
  protected boolean isEnabled4(ServersTreeStructure.RemoteServerNode node) {
    // Enablement depends only on the connection; whether the server is OS3 is checked separately
    // in isVisible4.
    return node.isConnected();
  }

  @Override
  protected void doActionPerformed(@NotNull ServersToolWindowContent content, AnActionEvent e, ServersTreeStructure.RemoteServerNode node) {
    // Uses the existing connection rather than creating one; if there is none, the action does
    // nothing.
    ServerConnection connection = ServerConnectionManager.getInstance().getConnection(node.getServer());
    if (connection == null) {
      return;
    }

    connection.connectIfNeeded(new ServerConnector.ConnectionCallback() {
      @Override
      public void connected(@NotNull ServerRuntimeInstance serverRuntimeInstance) {
        OS3ProjectRequestConfigImpl requestConfig = new OS3ProjectRequestConfigImpl();
        // A false result means the dialog was cancelled, so no project request is sent.
        if (!ShowSettingsUtil.getInstance().editConfigurable(content.getProject(), new CreateProjectConfigurable(requestConfig))) {
          return;
        }

        OS3ServerRuntimeInstance os3ServerRuntimeInstance = (OS3ServerRuntimeInstance)serverRuntimeInstance;
        os3ServerRuntimeInstance.createProject(requestConfig);
      }

      // Connection errors are dropped here and no message is shown to the user.
      @Override
      public void errorOccurred(@NotNull String errorMessage) {
      }
    });
  }

  @Override
  protected boolean isVisible4(ServersTreeStructure.RemoteServerNode node) {
    // tryCast returns null for other configuration types, which hides the action.
    OSCloudConfiguration config = ObjectUtils.tryCast(node.getServer().getConfiguration(), OSCloudConfiguration.class);
    return config != null && config.isOS3();
  }
}
