/*
 * Base for tree actions on OS3 deployment nodes. It casts the node's deployment runtime to
 * OS3ApplicationRuntime and passes it to the subclass's two-argument doActionPerformed. Nodes
 * whose runtime is of another type are silently ignored.
 */
package com.intellij.javaee.openshift.cloud.action;

import com.intellij.javaee.openshift.cloud.OS3ApplicationRuntime;
import com.intellij.javaee.openshift.cloud.view.OS3TreeStructure.OS3DeploymentNode;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.actions.ServersTreeAction;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.util.ObjectUtils;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public abstract class ResourceActionBase extends ServersTreeAction<OS3DeploymentNode> {
  protected ResourceActionBase(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  @Override
  protected Class<OS3DeploymentNode> getTargetNodeClass() {
    return OS3DeploymentNode.class;
  }

  @Override
  protected void doActionPerformed(@NotNull ServersToolWindowContent content, AnActionEvent e, OS3DeploymentNode node) {
    DeploymentRuntime deploymentRuntime = node.getDeployment().getRuntime();
    // tryCast returns null when the runtime is missing or of another type, so the action quietly
    // does nothing.
    OS3ApplicationRuntime<?> applicationRuntime = ObjectUtils.tryCast(deploymentRuntime, OS3ApplicationRuntime.class);
    if (applicationRuntime == null) {
      return;
    }
    doActionPerformed(content, applicationRuntime);
  }

  /**
   * Implementations receive a runtime that has already been checked to be a non-null
   * OS3ApplicationRuntime.
   */
  protected abstract void doActionPerformed(ServersToolWindowContent content, OS3ApplicationRuntime<?> applicationRuntime);
}
