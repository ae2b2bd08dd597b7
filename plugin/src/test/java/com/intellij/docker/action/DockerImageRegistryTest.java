/*
 * Runs pull and push through their registered actions against a test engine, reached over a
 * connection that the connection manager opens for the server. The settings dialog is answered in
 * code by replacing the ShowSettingsUtil service. Notifications on the message bus and the
 * deployment names that the tool window content is asked to select are both recorded. Each test
 * then compares the engine's state, the selections and the notification texts for a success and
 * for a refusal by the engine, or checks the ordering comparator of the Docker cloud type. After
 * each test the bus subscription is dropped, a plain ShowSettingsUtil is registered again and any
 * engine is closed.
 */
package com.intellij.docker.action;

import com.intellij.docker.DockerApplicationRuntime;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.DockerServerRuntimeInstance;
import com.intellij.docker.DockerTestEngine;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeStructure.DeploymentNodeImpl;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeStructure.RemoteServerNode;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.ServerConnectionManager;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.util.messages.MessageBusConnection;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Pull and push from their registered actions, through a connection of the registered Docker server type to a test engine, and the order of its images. */
class DockerImageRegistryTest {
  /**
   * Created inside each test, so it stays null if a test fails before creating it, which is why
   * stop checks for null.
   */
  private DockerTestEngine myEngine;
  private final List<String> myNotifications = new ArrayList<>();
  private final List<String> mySelected = new ArrayList<>();
  /**
   * Notification subscriptions are made on this connection, so disconnecting it in stop ends them
   * together with the test.
   */
  private final MessageBusConnection myBus = ApplicationManager.getApplication().getMessageBus().connect();
  /**
   * select is overridden to record only the deployment name, which lets the tests check what a
   * pull chose to show.
   */
  private final ServersToolWindowContent myContent = new ServersToolWindowContent(null) {
    @Override
    public void select(ServerConnection<?> connection, String deploymentName) {
      mySelected.add(deploymentName);
    }
  };

  @AfterEach
  void stop() {
    myBus.disconnect();
    PluginDescriptorRegistry.getInstance().registerServiceInstance(ApplicationManager.getApplication(), ShowSettingsUtil.class, new ShowSettingsUtil());
    if (myEngine != null) myEngine.close();
  }

  /** The node of a Docker server on the engine, whose notifications are kept. */
  private RemoteServerNode server() {
    // Each call adds one more subscription, so a test that called this twice would record every
    // notification twice.
    myBus.subscribe(Notifications.TOPIC, notification -> myNotifications.add(notification.getContent()));
    return new RemoteServerNode(myEngine.remoteServer());
  }

  /** After a refresh of the server's connection, the deployments listed under Images. */
  private static List<Deployment> images(RemoteServerNode server) {
    ServerConnection<?> connection = ServerConnectionManager.getInstance().getConnection(server.getServer());
    // Connects if needed; an error message from the connection fails the test.
    connection.connectIfNeeded(new ServerConnector.ConnectionCallback() {
      @Override public void connected(@NotNull ServerRuntimeInstance instance) { }
      @Override public void errorOccurred(@NotNull String errorMessage) { fail(errorMessage); }
    });
    // The callback is empty, and the deployments are read right after this call returns.
    connection.computeDeployments(() -> { });
    // Keeps only deployments whose parent is the Images group, dropping containers; the cast
    // expects every deployment runtime to be a DockerApplicationRuntime.
    return connection.getDeployments().stream()
      .filter(d -> ((DockerApplicationRuntime)d.getRuntime()).getParent() instanceof DockerServerRuntimeInstance.ImagesApplicationGroupRuntime)
      .collect(Collectors.toList());
  }

  /**
   * The settings dialog is answered with this repository and tag, then applied; the list gets what its "Image tag:" box
   * offered, then the repository that the form held.
   */
  private static List<String> answer(String repository, String tag) {
    List<String> seen = new ArrayList<>();
    PluginDescriptorRegistry.getInstance().registerServiceInstance(ApplicationManager.getApplication(), ShowSettingsUtil.class, new ShowSettingsUtil() {
      @Override
      public boolean editConfigurable(Project project, Configurable configurable) {
        // Maps each label's text to the component it labels, so the fields can be looked up by
        // their visible captions.
        Map<String, Component> fields = new HashMap<>();
        for (Component component : configurable.createComponent().getComponents()) {
          if (component instanceof JLabel label) fields.put(label.getText(), label.getLabelFor());
        }
        // The box is read only when the form has an "Image tag:" combo; otherwise the list gets
        // only the repository.
        if (fields.get("Image tag:") instanceof JComboBox<?> box) {
          for (int i = 0; i < box.getItemCount(); i++) seen.add((String)box.getItemAt(i));
        }
        // The repository is read before it is overwritten, so the list keeps the value the form
        // was opened with.
        seen.add(((JTextField)fields.get("Repository:")).getText());
        ((JTextField)fields.get("Repository:")).setText(repository);
        ((JTextField)fields.get("Tag:")).setText(tag);
        try {
          // apply commits the answered repository and tag; a ConfigurationException is rethrown as
          // an AssertionError because editConfigurable cannot throw it.
          configurable.apply();
        }
        catch (ConfigurationException e) {
          throw new AssertionError(e);
        }
        // Returning true reports the dialog as accepted, so the action goes on with the answered
        // values.
        return true;
      }
    });
    // The list is still empty here; it is filled only when the action later opens the dialog.
    return seen;
  }

  @Test
  void pullPullsTheAnsweredImageThenSelectsItOrNotifiesTheEnginesRefusal() throws Exception {
    myEngine = new DockerTestEngine();
    // The engine refuses to pull nosuch:1 and returns this message as the reason.
    myEngine.refusals.put("nosuch:1", "pull access denied for nosuch, repository does not exist");
    RemoteServerNode server = server();
    PullImageAction pull = (PullImageAction)ActionManager.getInstance().getAction("Docker.PullImage");

    // The answer is registered before the action runs, because the action opens the dialog during
    // doActionPerformed.
    answer("redis", "7");
    pull.doActionPerformed(myContent, null, server);
    assertTrue(myEngine.images.contains("redis:7"), myEngine.images.toString());
    assertEquals(List.of("redis:7"), mySelected);
    assertEquals(List.of("redis:7 pulled successfully"), myNotifications);

    answer("nosuch", "1");
    pull.doActionPerformed(myContent, null, server);
    // A refused pull adds no selection, and its notification gives the engine's message after the
    // "Pulling nosuch:1 failed: " prefix.
    assertEquals(List.of("redis:7"), mySelected);
    assertTrue(myNotifications.get(1).startsWith("Pulling nosuch:1 failed: "), myNotifications.get(1));
    assertTrue(myNotifications.get(1).contains("pull access denied for nosuch, repository does not exist"), myNotifications.get(1));
  }

  @Test
  void pushOffersTheImagesTagsThenTagsTheImageAsAnsweredAndPushesItOrNotifiesTheEnginesRefusal() throws Exception {
    myEngine = new DockerTestEngine("nginx:1.25");
    myEngine.refusals.put("localhost:5000/web:v2", "denied: requested access to the resource is denied");
    RemoteServerNode server = server();
    // The engine holds a single image, so the first deployment under Images is nginx:1.25.
    Deployment nginx = images(server).get(0);
    PushImageAction push = (PushImageAction)ActionManager.getInstance().getAction("Docker.PushImage");

    List<String> offered = answer("localhost:5000/web", "v1");
    push.doActionPerformed(myContent, null, new DeploymentNodeImpl(nginx, server));
    // The combo offered the image's one tag, and the repository field had been prefilled with
    // "nginx", the part of the tag before the colon.
    assertEquals(List.of("nginx:1.25", "nginx"), offered);
    // The id of the same runtime equals the engine's id for the new tag plus "sha256:", which
    // shows the new tag was put on this image.
    assertEquals("sha256:" + myEngine.imageIds.get("localhost:5000/web:v1"), ((DockerApplicationRuntime)nginx.getRuntime()).getImageId());
    assertEquals(List.of("localhost:5000/web:v1"), myEngine.pushed);
    assertEquals(List.of("localhost:5000/web:v1 pushed successfully"), myNotifications);

    answer("localhost:5000/web", "v2");
    push.doActionPerformed(myContent, null, new DeploymentNodeImpl(nginx, server));
    // The refused push leaves the engine's pushed list as it was after the first push.
    assertEquals(List.of("localhost:5000/web:v1"), myEngine.pushed);
    assertEquals("Pushing localhost:5000/web:v2 failed: denied: requested access to the resource is denied", myNotifications.get(1));
  }

  @Test
  void imagesAreListedByTheirFirstTagThenTheUntaggedOnes() throws Exception {
    // A 64-digit hex id given to the engine with no tag at all.
    String untagged = String.format("%064x", 0xbeef);
    myEngine = new DockerTestEngine(untagged, "postgres:16", "nginx:1.25");
    List<Deployment> deployments = images(server());
    // Reversing the order by name first means the final order cannot come from the input order,
    // since List.sort is stable.
    deployments.sort(Comparator.comparing(Deployment::getName).reversed());
    deployments.sort(DockerCloudType.getInstance().getDeploymentComparator());
    // Tagged images come first, ordered by name, and the untagged image comes last under the name
    // "sha256:" plus its id.
    assertEquals(List.of("nginx:1.25", "postgres:16", "sha256:" + untagged), deployments.stream().map(Deployment::getName).collect(Collectors.toList()));
  }
}
