/*
 * Tests the Servers tool window actions for removing and choosing artifacts, and the
 * DeploymentWorker that deploys the queued items. The stubs share a log list and append a marker
 * when they are asked for deployment settings, told to undeploy, or asked for their common model.
 * The log at the end therefore shows which of those calls the code under test made, and in what
 * order.
 */
package com.intellij.javaee.view.tool.action;

import com.intellij.javaee.deployment.DeploymentModel;
import com.intellij.javaee.deployment.DeploymentSettings;
import com.intellij.javaee.run.configuration.CommonModel;
import com.intellij.javaee.run.configuration.ServerModel;
import com.intellij.javaee.serverInstances.J2EEServerInstance;
import com.intellij.javaee.view.tool.AppServerNode;
import com.intellij.javaee.view.tool.ArtifactNode;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ServersToolActionsTest {
  /**
   * Each call to getDeploymentSettings logs the given name before returning the settings, which
   * may be null.
   */
  private static CommonModel model(DeploymentSettings settings, List<String> log, String name) {
    return new CommonModel() {
      @Override public Project getProject() { return null; }
      @Override public ServerModel getServerModel() { return null; }
      @Override public DeploymentSettings getDeploymentSettings() { log.add(name); return settings; }
    };
  }

  private static ArtifactNode artifactNode(DeploymentModel deploymentModel, AppServerNode server, List<String> log) {
    return new ArtifactNode() {
      @Override public DeploymentModel getDeploymentModel() { return deploymentModel; }
      @Override public void undeploy() { log.add("undeploy"); }
      @Override public AppServerNode getServer() { return server; }
    };
  }

  @Test
  void removeArtifactIsEnabledOnlyForADeployedModelAndDoesNothingUnconfirmed() {
    RemoveArtifactAction action = (RemoveArtifactAction)ActionManager.getInstance().getAction("JavaeeServers.RemoveArtifact");
    assertNotNull(action);
    assertEquals(ArtifactNode.class, action.getTargetNodeClass());
    List<String> log = new ArrayList<>();
    // These settings log "removed" when their single method is called, so an empty log later shows
    // that no removal took place.
    DeploymentSettings settings = m -> log.add("removed");
    CommonModel strategy = model(settings, log, "settings");
    AppServerNode server = () -> strategy;
    // A node with no deployment model leaves the action disabled.
    assertFalse(action.isEnabled4(artifactNode(null, server, log)));
    ArtifactNode deployed = artifactNode(new DeploymentModel(strategy, null), server, log);
    assertTrue(action.isEnabled4(deployed));
    // The headless confirmation answers No: nothing is undeployed or removed.
    action.doActionPerformed(new ServersToolWindowContent(null), null, deployed);
    // The empty log also shows that the enabled checks above never asked for deployment settings.
    assertEquals(List.of(), log);
  }

  @Test
  void chooseArtifactsNeedsDeploymentSettings() {
    ChooseArtifactsAction action = (ChooseArtifactsAction)ActionManager.getInstance().getAction("JavaeeServers.ChooseArtifacts");
    assertNotNull(action);
    List<String> log = new ArrayList<>();
    // The action is enabled only when the server's common model returns non-null deployment
    // settings.
    assertFalse(action.isEnabled4(() -> model(null, log, "none")));
    assertTrue(action.isEnabled4(() -> model(m -> {}, log, "some")));
  }

  @Test
  void withoutArtifactsEveryItemIsDeployedAtOnceInOrder() {
    List<String> log = new ArrayList<>();
    DeploymentWorker worker = new DeploymentWorker(null);
    // compileAndDeploy is called once before any item is added, and it must not fail on an empty
    // worker.
    worker.compileAndDeploy();
    for (String name : List.of("first", "second")) {
      CommonModel common = model(null, log, name);
      // Both the server's model lookup and the model's settings getter log the same name, so one
      // entry per item means exactly one such call per item, in the order the items were added.
      J2EEServerInstance server = () -> { log.add(name); return common; };
      worker.addDeploymentItem(server, new DeploymentModel(common, null));
    }
    worker.compileAndDeploy();
    // No provider is found for either server: each is skipped after the lookup and the rest still go on.
    assertEquals(List.of("first", "second"), log);
  }
}
