/*
 * Adds a servers tree action for app server nodes that opens an artifacts dialog for the node's
 * common strategy. The action is enabled only when that strategy has deployment settings. When the
 * dialog is confirmed, the tree builder queues an update so the view catches up.
 */
package com.intellij.javaee.view.tool.action;

import com.intellij.icons.AllIcons;
import com.intellij.javaee.view.ServerArtifactsDialog;
import com.intellij.javaee.view.ServersBundle;
import com.intellij.javaee.view.tool.AppServerNode;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.actions.ServersTreeAction;

import org.jetbrains.annotations.NotNull;

public class ChooseArtifactsAction extends ServersTreeAction<AppServerNode> {
  public ChooseArtifactsAction() {
    super(ServersBundle.message("ServersToolWindowContent.action.artifacts.name"),
          ServersBundle.message("ServersToolWindowContent.action.artifacts.description"),
          AllIcons.Nodes.Artifact);
  }

  @Override
  protected Class<AppServerNode> getTargetNodeClass() {
    return AppServerNode.class;
  }

  @Override
  protected boolean isEnabled4(AppServerNode node) {
    // A null here greys the action out, so the dialog never opens for a strategy without
    // deployment settings.
    return node.getCommonStrategy().getDeploymentSettings() != null;
  }

  @Override
  protected void doActionPerformed(@NotNull ServersToolWindowContent content, AnActionEvent e, AppServerNode node) {
    ServerArtifactsDialog artifactsDialog = new ServerArtifactsDialog(content.getProject(), node.getCommonStrategy());
    // showAndGet returns true only when the user confirms, so a cancelled dialog leaves the tree
    // untouched.
    if (artifactsDialog.showAndGet()) {
      content.getBuilder().queueUpdate();
    }
  }
}
