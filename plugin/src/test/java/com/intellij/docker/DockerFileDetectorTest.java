/*
 * Opens a project on a temporary directory holding api/Dockerfile, with a Docker server on a test
 * engine configured, and drives DockerFileDetector. After projectOpened, a notification in the
 * group "Docker: Dockerfile detection" links to the Dockerfile's path. Activating that link adds a
 * single deploy run configuration with a Dockerfile source and runs it. The engine then receives a
 * build whose context is only the Dockerfile and starts one container, and the notification
 * expires.
 */
package com.intellij.docker;

import com.intellij.docker.deploymentSource.DockerfileDeploymentSource;
import com.intellij.execution.RunManager;
import com.intellij.notification.Notification;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration;
import com.intellij.util.messages.MessageBusConnection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.event.HyperlinkEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** The registered Dockerfile detector over a project opened on a temporary directory, with a Docker server on a test engine. */
class DockerFileDetectorTest {
  @TempDir Path myDir;

  @Test
  void aDockerfileOfTheOpenedProjectIsNotifiedAndItsLinkAddsAndRunsADeployConfigurationOfIt() throws Exception {
    Path dockerfile = Files.writeString(Files.createDirectories(myDir.resolve("api")).resolve("Dockerfile"), "FROM scratch\n");
    // Notifications may arrive on other threads, so the list is copy-on-write.
    List<Notification> shown = new CopyOnWriteArrayList<>();
    MessageBusConnection connection = ApplicationManager.getApplication().getMessageBus().connect();
    // The subscription is made before the project opens, so the detector's notification is caught.
    connection.subscribe(Notifications.TOPIC, shown::add);
    try (DockerTestEngine engine = new DockerTestEngine()) {
      // The host's configured servers list this engine until it is closed at the end of the try
      // block.
      engine.configuredServer();
      try {
        Project project = ProjectManager.getInstance().openProject(myDir);
        // projectOpened is called directly on the detector service.
        project.getService(DockerFileDetector.class).projectOpened();

        // orElseThrow fails the test when no notification of the detection group was shown.
        Notification notification = shown.stream().filter(n -> n.getGroupId().equals("Docker: Dockerfile detection")).findFirst().orElseThrow();
        // The first href in the notification's content is taken as the link.
        Matcher link = Pattern.compile("<a href=\"([^\"]+)\">").matcher(notification.getContent());
        assertTrue(link.find(), notification.getContent());
        assertEquals(dockerfile.toString(), link.group(1));
        // Simulates a click: the link's text is passed as the event description, with no URL.
        notification.getListener().hyperlinkUpdate(notification, new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, link.group(1)));

        DeployToServerRunConfiguration<?, ?> configuration = assertInstanceOf(DeployToServerRunConfiguration.class, assertSingle(
          RunManager.getInstance(project).getConfigurationsList(DockerCloudType.getRunConfigurationType())));
        assertInstanceOf(DockerfileDeploymentSource.class, configuration.getDeploymentSource());
        assertEquals(dockerfile.toFile(), configuration.getDeploymentSource().getFile());
        // One build only, and its context is just the Dockerfile, because the api folder holds
        // nothing else.
        assertEquals(List.of(List.of("Dockerfile")), engine.buildContexts);
        String id = assertSingle(engine.containers.keySet());
        // The single stored container was started through the engine.
        assertTrue(engine.requests.contains("POST /containers/" + id + "/start"), engine.requests.toString());
        // Following the link expires the notification.
        assertTrue(notification.isExpired());
      }
      finally {
        // The connection is closed even when an assertion fails, so later tests receive no
        // notifications through this listener.
        connection.disconnect();
      }
    }
  }

  /**
   * Returns the only item, after failing with the whole collection as the message when there is
   * not exactly one.
   */
  private static <T> T assertSingle(java.util.Collection<T> items) {
    assertEquals(1, items.size(), items.toString());
    return items.iterator().next();
  }
}
