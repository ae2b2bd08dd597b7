/*
 * Pushes the Docker image under the selected deployment node to a repository. The image's repo
 * tags seed a push dialog that fills a DockerRepositoryModel, and confirming it hands the model to
 * the runtime's pushImage. A cancelled dialog or a node without a runtime does nothing.
 */
package com.intellij.docker.action;

import com.intellij.docker.DockerApplicationRuntime;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.docker.registry.DockerRepositoryModel;
import com.intellij.docker.registry.PushImageConfigurable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;

import icons.DockerIcons;

import org.jetbrains.annotations.NotNull;

public class PushImageAction extends ImageActionBase {
  public PushImageAction() {
    super(DockerBundle.getText("PushImageAction.text"), DockerBundle.getText("PushImageAction.description"), DockerIcons.PushImage);
  }

  @Override
  protected void doActionPerformed(@NotNull ServersToolWindowContent content,
                                   AnActionEvent e, DeploymentNode node) {
    DockerApplicationRuntime applicationRuntime = (DockerApplicationRuntime)getApplicationRuntime(node);
    if (applicationRuntime == null) {
      return;
    }

    DockerRepositoryModel dockerPushModel = new DockerRepositoryModel();
    // The model starts empty and is read by pushImage only after the dialog returns true.
    PushImageConfigurable pushImageConfigurable =
      new PushImageConfigurable(dockerPushModel, applicationRuntime.getImageRepoTags());
    if (!ShowSettingsUtil.getInstance().editConfigurable(content.getProject(), pushImageConfigurable)) {
      return;
    }

    applicationRuntime.pushImage(dockerPushModel);
  }
}
