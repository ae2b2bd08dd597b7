/*
 * Offers, for the Docker image selected in the servers tree, a popup listing the existing
 * deployment run configurations that target the same server and image tag, followed by a Create...
 * entry. doActionPerformed reads the project, server and image id from the tree node and hands
 * them to the nested Case, which builds the list popup. Choosing an existing entry runs it with
 * the default run executor. Choosing the trailing entry builds a fresh image deployment
 * configuration carrying the image id and fires it through DockerRunConfigurationCreator.
 */
package com.intellij.docker.action;

import com.intellij.docker.DockerApplicationRuntime;
import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.DockerRunConfigurationCreator;
import com.intellij.docker.deploymentSource.DockerImageDeploymentSource;
import com.intellij.docker.deploymentSource.DockerImageDeploymentSourceType;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.deployment.DeploymentConfigurationManager;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.containers.ContainerUtil;

import icons.DockerIcons;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class CreateContainerAction extends ImageActionBase {
  public CreateContainerAction() {
    super("Create container", "Create and run container for the selected image", DockerIcons.CreateContainer);
  }

  @Override
  protected void doActionPerformed(@NotNull ServersToolWindowContent content,
                                   AnActionEvent e,
                                   DeploymentNode node) {
    Project project = e.getProject();
    // Without a project there is no configuration manager to query, so the action quietly does
    // nothing.
    if (project == null) return;
    // The cast assumes the node's server node holds a Docker-configured remote server; nothing
    // here checks it.
    RemoteServer<DockerCloudConfiguration> server = (RemoteServer<DockerCloudConfiguration>)node.getServerNode().getValue();
    DockerApplicationRuntime applicationRuntime = (DockerApplicationRuntime)getApplicationRuntime(node);
    // A node with no application runtime yields no image id, so no popup is shown.
    if (applicationRuntime == null) return;
    String imageId = applicationRuntime.getImageId();

    ListPopup popup = new Case(project, server, imageId).createPopup();
    InputEvent event = e.getInputEvent();
    // A mouse click on a toolbar button opens the popup at the click point; keyboard or menu
    // invocations fall back to the best position the data context allows.
    if (event instanceof MouseEvent && event.getComponent() instanceof ActionButton) {
      popup.show(new RelativePoint((MouseEvent)event));
    }
    else {
      popup.showInBestPositionFor(e.getDataContext());
    }
  }

  /**
   * Holds the project, server and image id captured at click time, so the popup callbacks can act
   * later without the tree node.
   */
  private static class Case {
    private final DockerCloudType myCloudType = DockerCloudType.getInstance();
    private final Project myProject;
    private final RemoteServer<DockerCloudConfiguration> myServer;
    private final String myImageId;

    public Case(Project project, RemoteServer<DockerCloudConfiguration> server, String imageId) {
      myProject = project;
      myServer = server;
      myImageId = imageId;
    }

    public ListPopup createPopup() {
      DeploymentConfigurationManager configurationManager = DeploymentConfigurationManager.getInstance(myProject);
      // Only Docker cloud configurations that pass the server-name and image-tag filter are kept,
      // copied into a mutable list so an entry can be appended.
      List<RunnerAndConfigurationSettings> list =
        new ArrayList<>(ContainerUtil.filter(configurationManager.getDeploymentConfigurations(myCloudType), createAccountAndImageCondition()));
      // The null entry is always last and stands for creating a new configuration; getTextFor and
      // onChosen both branch on it.
      list.add(null);

      return JBPopupFactory.getInstance().createListPopup(
        new BaseListPopupStep<RunnerAndConfigurationSettings>("Create container", list) {

          @Override
          public Icon getIconFor(RunnerAndConfigurationSettings value) {
            return null;
          }

          @NotNull
          @Override
          public String getTextFor(RunnerAndConfigurationSettings value) {
            // For example, with two matching configurations the popup shows their two names and
            // then a third row reading Create....
            String name = value != null ? value.getName() : "Create...";
            return name;
          }

          @Override
          public PopupStep onChosen(RunnerAndConfigurationSettings selectedValue, boolean finalChoice) {
            // The run or create work is wrapped in doFinalStep, so it is deferred as the popup's
            // final step rather than done inside the selection callback.
            return doFinalStep(() -> {
              if (selectedValue != null) {
                ProgramRunnerUtil.executeConfiguration(myProject, selectedValue, DefaultRunExecutor.getRunExecutorInstance());
              }
              else {
                createAndRunImageConfiguration();
              }
            });
          }
        });
    }

    private void createAndRunImageConfiguration() {
      // A new image deployment source and a default Docker deployment configuration are created,
      // and the selected image's id is stored as the configuration's image tag.
      DockerImageDeploymentSource deploymentSource = (DockerImageDeploymentSource)DockerImageDeploymentSourceType.getInstance().getDeploymentSource();
      DockerDeploymentConfiguration deploymentConfiguration = (DockerDeploymentConfiguration)myCloudType.createDeploymentConfigurator(myProject).createDefaultConfiguration(deploymentSource);
      deploymentConfiguration.setImageTag(myImageId);
      DockerRunConfigurationCreator creator = new DockerRunConfigurationCreator(myProject);
      // The creator receives the source, configuration and captured server together, and both sets
      // up and fires the deployment.
      creator.setupAndFireDeployment(deploymentSource, deploymentConfiguration, myServer);
    }

    private Condition<RunnerAndConfigurationSettings> createAccountAndImageCondition() {
      return settings -> {
        // Each settings object from the manager is cast to DeployToServerRunConfiguration, and its
        // deployment configuration later to DockerDeploymentConfiguration, without a type check.
        DeployToServerRunConfiguration<?,?> configuration = (DeployToServerRunConfiguration)settings.getConfiguration();
        // A configuration matches only when its server name equals this server's name, its source
        // is an image source, and its image tag equals the image id; StringUtil.equals treats two
        // nulls as equal.
        return (StringUtil.equals(myServer.getName(), configuration.getServerName()))
          && configuration.getDeploymentSource() instanceof DockerImageDeploymentSource
          && StringUtil.equals(((DockerDeploymentConfiguration)configuration.getDeploymentConfiguration()).getImageTag(), myImageId);
      };
    }
  }
}
