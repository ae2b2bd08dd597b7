/*
 * Checks Docker.CreateContainer on the tree node of an image listed by a test engine, in a project
 * opened on a temporary directory. Before each test the popup factory service is replaced by one
 * that records every list popup, and afterwards a plain factory is put back. The test clicks the
 * first entry of the first popup, then checks the deploy configuration added to the project and
 * the container that the engine created and started. A second call on the same node checks that
 * the new configuration is listed ahead of "Create...".
 */
package com.intellij.docker.action;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intellij.docker.DockerApplicationRuntime;
import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.DockerTestEngine;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.deployment.DeploymentConfigurationManager;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeStructure;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.ui.popup.list.ListPopupClicks;
import com.intellij.ui.popup.list.ListPopupImpl;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Docker.CreateContainer on an image of a Docker server on a test engine, in a project opened on a temporary directory. */
class CreateContainerActionTest {
  @TempDir Path myDir;
  /**
   * Popups in the order they were created: index 0 comes from the first action call and index 1
   * from the second.
   */
  private final List<ListPopupImpl> myPopups = new ArrayList<>();

  @BeforeEach
  void keepPopups() {
    // The cast to ListPopupImpl is needed because both texts and ListPopupClicks work on that
    // class.
    PluginDescriptorRegistry.getInstance().registerServiceInstance(ApplicationManager.getApplication(), JBPopupFactory.class, new JBPopupFactory() {
      @Override
      public ListPopup createListPopup(ListPopupStep<?> step) {
        ListPopupImpl popup = (ListPopupImpl)super.createListPopup(step);
        myPopups.add(popup);
        return popup;
      }
    });
  }

  @AfterEach
  void restorePopups() {
    // A plain factory replaces the recording one so that later tests do not add popups to this
    // instance's list.
    PluginDescriptorRegistry.getInstance().registerServiceInstance(ApplicationManager.getApplication(), JBPopupFactory.class, new JBPopupFactory());
  }

  @SuppressWarnings("unchecked")
  private static List<String> texts(ListPopupImpl popup) {
    // The unchecked cast lets step::getTextFor accept the step's values when its element type is
    // unknown.
    ListPopupStep<Object> step = (ListPopupStep<Object>)popup.getStep();
    // Maps each value to its displayed text in step order, so the first popup yields
    // ["Create..."].
    return step.getValues().stream().map(step::getTextFor).collect(Collectors.toList());
  }

  @Test
  void createAddsAndRunsADeployConfigurationOfTheImageWhichTheNextPopupLists() throws Exception {
    try (DockerTestEngine engine = new DockerTestEngine("nginx:1.25")) {
      engine.imageIds.put("nginx:1.25", String.format("%064x", 0xa1));
      RemoteServer<DockerCloudConfiguration> server = engine.configuredServer();
      Project project = ProjectManager.getInstance().openProject(myDir);
      DockerApplicationRuntime image = DockerTestEngine.listedImage(server, "nginx:1.25");
      // A minimal deployment whose runtime is the listed image, placed under the server's node as
      // the target of the action.
      ServersTreeStructure.DeploymentNodeImpl node = new ServersTreeStructure.DeploymentNodeImpl(new Deployment() {
        @Override public @NotNull String getName() { return "nginx:1.25"; }
        @Override public DeploymentRuntime getRuntime() { return image; }
      }, new ServersTreeStructure.RemoteServerNode(server));
      CreateContainerAction action = (CreateContainerAction)ActionManager.getInstance().getAction("Docker.CreateContainer");
      // The event's data context holds only the project, under the "project" key.
      AnActionEvent event = new AnActionEvent(Map.of("project", project));

      // On this first call the project has no configuration for the image, so the popup offers
      // only "Create...".
      action.doActionPerformed(null, event, node);
      assertEquals(List.of("Create..."), texts(myPopups.get(0)));
      // Clicking item 0 chooses to create; the assertions that follow show that this both adds a
      // configuration and runs it.
      ListPopupClicks.click(myPopups.get(0), 0);

      List<RunnerAndConfigurationSettings> added =
        DeploymentConfigurationManager.getInstance(project).getDeploymentConfigurations(DockerCloudType.getInstance());
      assertEquals(1, added.size());
      DeployToServerRunConfiguration<?, ?> configuration = (DeployToServerRunConfiguration<?, ?>)added.get(0).getConfiguration();
      assertEquals("Docker", configuration.getServerName());
      // The configuration names the image by its id rather than by "nginx:1.25".
      assertEquals(image.getImageId(), ((DockerDeploymentConfiguration)configuration.getDeploymentConfiguration()).getImageTag());
      assertEquals(1, engine.created.size());
      ObjectNode container = engine.created.get(0);
      assertEquals("sha256:" + String.format("%064x", 0xa1), container.get("Image").asText());
      // The start request is found in the engine's request log, and the log itself is printed when
      // the check fails.
      assertTrue(engine.requests.contains("POST /containers/" + container.get("Id").asText() + "/start"), engine.requests.toString());

      action.doActionPerformed(null, event, node);
      // The configuration added by the first call now comes first, ahead of "Create...".
      assertEquals(List.of(added.get(0).getName(), "Create..."), texts(myPopups.get(1)));
    }
  }
}
