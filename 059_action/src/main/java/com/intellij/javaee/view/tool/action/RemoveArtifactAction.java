/*
 * Adds a servers tree action for artifact nodes that removes a deployment after a yes/no
 * confirmation. It undeploys the node, then drops its deployment model from the owning server's
 * deployment settings and queues a tree update. The action is enabled only for nodes that
 * currently have a deployment model.
 */
package com.intellij.javaee.view.tool.action;

import com.intellij.icons.AllIcons;
import com.intellij.javaee.deployment.DeploymentModel;
import com.intellij.javaee.deployment.DeploymentSettings;
import com.intellij.javaee.view.ServersBundle;
import com.intellij.javaee.view.tool.ArtifactNode;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ui.Messages;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.actions.ServersTreeAction;

import org.jetbrains.annotations.NotNull;

public class RemoveArtifactAction extends ServersTreeAction<ArtifactNode> {
  public RemoveArtifactAction() {
    super(ServersBundle.message("ServersToolWindowContent.action.remove.name"),
          ServersBundle.message("ServersToolWindowContent.action.remove.description"),
          AllIcons.General.Remove);
  }

  @Override
  protected Class<ArtifactNode> getTargetNodeClass() {
    return ArtifactNode.class;
  }

  @Override
  protected boolean isEnabled4(ArtifactNode node) {
    return node.getDeploymentModel() != null;
  }

  @Override
  protected void doActionPerformed(@NotNull ServersToolWindowContent content, AnActionEvent e, ArtifactNode node) {
    // Any answer other than Yes, including closing the dialog, aborts with nothing changed.
    if (Messages.showYesNoDialog(content, ServersBundle.message("ServersToolWindowContent.action.remove.confirmation.message"),
                                         ServersBundle.message("ServersToolWindowContent.action.remove.confirmation.title"), Messages.getWarningIcon()) != Messages.YES) {
      return;
    }

    node.undeploy();
    // The model is read again after undeploy, and both it and the settings are null-checked; if
    // either is null, removal is skipped but undeploy and the refresh still happen.
    DeploymentModel deploymentModel = node.getDeploymentModel();
    DeploymentSettings deploymentSettings = node.getServer().getCommonStrategy().getDeploymentSettings();
    if (deploymentModel != null && deploymentSettings != null) {
      deploymentSettings.removeModel(deploymentModel);
    }

    // The refresh is queued whether or not a model was removed, so the tree reflects the undeploy.
    content.getBuilder().queueUpdate();
  }
}
