package com.intellij.docker;

import com.intellij.docker.registry.DockerRepositoryModel;
import com.intellij.docker.registry.PullImageConfigurable;
import com.intellij.docker.registry.PushImageConfigurable;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnectionManager;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.util.CloudApplicationRuntime;
import com.intellij.util.messages.MessageBusConnection;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Pull and push through a connection of the registered Docker server type to a test engine, and the order of its images. */
class DockerImageRegistryTest {
  private DockerTestEngine myEngine;
  private final List<String> myNotifications = new ArrayList<>();
  private final MessageBusConnection myBus = ApplicationManager.getApplication().getMessageBus().connect();

  @AfterEach
  void stop() {
    myBus.disconnect();
    if (myEngine != null) myEngine.close();
  }

  /** A connection to the engine, whose notifications are kept. */
  private DockerServerRuntimeInstance connect() {
    myBus.subscribe(Notifications.TOPIC, notification -> myNotifications.add(notification.getContent()));
    DockerCloudConfiguration configuration = myEngine.server();
    RemoteServer<DockerCloudConfiguration> server = new RemoteServer<>() {
      @Override public @NotNull String getName() { return "Docker"; }
      @Override public @NotNull DockerCloudConfiguration getConfiguration() { return configuration; }
      @Override public ServerType<?> getType() { return ServerType.EP_NAME.findExtension(DockerCloudType.class); }
    };
    List<Object> connected = new ArrayList<>();
    ServerConnectionManager.getInstance().createTemporaryConnection(server).connectIfNeeded(new ServerConnector.ConnectionCallback<DockerDeploymentConfiguration>() {
      @Override public void connected(@NotNull ServerRuntimeInstance<DockerDeploymentConfiguration> instance) { connected.add(instance); }
      @Override public void errorOccurred(@NotNull String errorMessage) { connected.add(errorMessage); }
    });
    return assertInstanceOf(DockerServerRuntimeInstance.class, connected.get(0), connected.toString());
  }

  /** After a refresh, the images listed under Images. */
  private static List<DockerApplicationRuntime> images(DockerServerRuntimeInstance instance) throws Exception {
    List<DockerApplicationRuntime> images = new ArrayList<>();
    for (CloudApplicationRuntime application : instance.getApplications()) {
      DockerApplicationRuntime runtime = (DockerApplicationRuntime)application;
      if (runtime.getParent() instanceof DockerServerRuntimeInstance.ImagesApplicationGroupRuntime) images.add(runtime);
    }
    return images;
  }

  private static DockerApplicationRuntime image(DockerServerRuntimeInstance instance, String name) throws Exception {
    return images(instance).stream().filter(image -> image.getApplicationName().equals(name)).findFirst().orElseThrow();
  }

  /** The component the form's label names. */
  private static <T> T field(JComponent form, String label, Class<T> type) {
    for (Component component : form.getComponents()) {
      if (component instanceof JLabel && label.equals(((JLabel)component).getText())) return type.cast(((JLabel)component).getLabelFor());
    }
    throw new AssertionError("no field " + label);
  }

  /** The form answered with this repository and tag, and applied. */
  private static DockerRepositoryModel answer(Configurable configurable, JComponent form, DockerRepositoryModel model, String repository, String tag)
    throws Exception {
    field(form, "Repository:", JTextField.class).setText(repository);
    field(form, "Tag:", JTextField.class).setText(tag);
    configurable.apply();
    return model;
  }

  private static DockerRepositoryModel pullForm(String repository, String tag) throws Exception {
    DockerRepositoryModel model = new DockerRepositoryModel();
    PullImageConfigurable configurable = new PullImageConfigurable(model);
    return answer(configurable, configurable.createComponent(), model, repository, tag);
  }

  @Test
  void pullTakesTheFormsRepositoryAndTagThenTheImageIsListedWithItsTagOrTheEnginesRefusalIsNotified() throws Exception {
    myEngine = new DockerTestEngine();
    myEngine.refusals.put("nosuch:1", "pull access denied for nosuch, repository does not exist");
    DockerServerRuntimeInstance instance = connect();
    List<String> pulled = new ArrayList<>();

    instance.pullImage(pullForm("redis", "7"), pulled::add);
    assertEquals(List.of("redis:7"), pulled);
    assertTrue(myEngine.images.contains("redis:7"), myEngine.images.toString());
    assertEquals(Set.of("redis:7"), image(instance, "redis:7").getImageRepoTags());
    assertEquals(List.of("redis:7 pulled successfully"), myNotifications);

    instance.pullImage(pullForm("nosuch", "1"), pulled::add);
    assertEquals(List.of("redis:7"), pulled);
    assertTrue(myNotifications.get(1).startsWith("Pulling nosuch:1 failed: "), myNotifications.get(1));
    assertTrue(myNotifications.get(1).contains("pull access denied for nosuch, repository does not exist"), myNotifications.get(1));
  }

  @Test
  void pushOffersTheImagesTagsThenTagsTheImageAsAnsweredAndPushesItOrNotifiesTheEnginesRefusal() throws Exception {
    myEngine = new DockerTestEngine("nginx:1.25");
    myEngine.refusals.put("localhost:5000/web:v2", "denied: requested access to the resource is denied");
    DockerApplicationRuntime nginx = image(connect(), "nginx:1.25");
    DockerRepositoryModel model = new DockerRepositoryModel();
    PushImageConfigurable configurable = new PushImageConfigurable(model, nginx.getImageRepoTags());
    JComponent form = configurable.createComponent();
    JComboBox<?> offered = field(form, "Image tag:", JComboBox.class);
    assertEquals(List.of("nginx:1.25"), List.of(offered.getItemAt(0)));
    assertEquals(1, offered.getItemCount());
    assertEquals("nginx", field(form, "Repository:", JTextField.class).getText());

    nginx.pushImage(answer(configurable, form, model, "localhost:5000/web", "v1"));
    assertEquals("sha256:" + myEngine.imageIds.get("localhost:5000/web:v1"), nginx.getImageId());
    assertEquals(List.of("localhost:5000/web:v1"), myEngine.pushed);
    assertEquals(List.of("localhost:5000/web:v1 pushed successfully"), myNotifications);

    nginx.pushImage(answer(configurable, form, model, "localhost:5000/web", "v2"));
    assertEquals(List.of("localhost:5000/web:v1"), myEngine.pushed);
    assertEquals("Pushing localhost:5000/web:v2 failed: denied: requested access to the resource is denied", myNotifications.get(1));
  }

  @Test
  void imagesAreListedByTheirFirstTagThenTheUntaggedOnes() throws Exception {
    String untagged = String.format("%064x", 0xbeef);
    myEngine = new DockerTestEngine(untagged, "postgres:16", "nginx:1.25");
    List<Deployment> deployments = new ArrayList<>();
    for (DockerApplicationRuntime image : images(connect())) {
      deployments.add(new Deployment() {
        @Override public @NotNull String getName() { return image.getApplicationName(); }
        @Override public DeploymentRuntime getRuntime() { return image; }
      });
    }
    deployments.sort(Comparator.comparing(Deployment::getName).reversed());
    deployments.sort(DockerCloudType.getInstance().getDeploymentComparator());
    assertEquals(List.of("nginx:1.25", "postgres:16", "sha256:" + untagged), deployments.stream().map(Deployment::getName).collect(Collectors.toList()));
  }
}
