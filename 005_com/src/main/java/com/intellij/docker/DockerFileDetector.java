/*
 * Watches a project for Dockerfiles that no Docker deploy run configuration uses yet, and shows an
 * info notification listing them with links that either create and start such a configuration or
 * turn off the notification group. Once indexing has finished, initNotifiers scans on a pooled
 * thread and hands one shared Notifier to the UI thread. After that, the run-manager and VFS
 * listeners keep myDockerFile2Notifier current. Several files can share one Notifier, and forget
 * drops a file and expires its notification only when that notification covers that file alone.
 */
package com.intellij.docker;

import com.intellij.docker.deploymentSource.DockerfileDeploymentSource;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunManagerListener;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationsConfiguration;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.AbstractProjectComponent;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerConfigurationTypesRegistrar;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration;
import com.intellij.remoteServer.util.CloudNotifier;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.hash.HashMap;
import com.intellij.util.messages.MessageBusConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerFileDetector extends AbstractProjectComponent {
  private final DockerCloudType myCloudType = DockerCloudType.getInstance();
  private final CloudNotifier myNotifier = new CloudNotifier(DOCKER_GROUP_ID);
  /**
   * Maps each Dockerfile still waiting for a run configuration to the Notifier whose balloon lists
   * it; entries are added by initNotifiers and dockerFileChanged and removed only through forget.
   */
  private final Map<VirtualFile, Notifier> myDockerFile2Notifier = new HashMap<>();

  /**
   * Group id given to CloudNotifier; disableNotifications later finds the group again through the
   * notification's id in order to silence it.
   */
  private static final String DOCKER_GROUP_ID = "Docker: Dockerfile detection";


  public DockerFileDetector(Project project) {
    super(project);
  }

  @Override
  public void projectOpened() {
    // The initial scan runs only once indexes are ready, and on a pooled thread so it does not
    // block the caller; initNotifiers moves back to the UI thread to create the Notifier.
    DumbService.getInstance(myProject).runWhenSmart(() -> ApplicationManager.getApplication().executeOnPooledThread(this::initNotifiers));

    // No disposable is passed to connect, so this class never closes the connection and both
    // listeners stay subscribed.
    MessageBusConnection connection = myProject.getMessageBus().connect();
    // Adding or editing a run configuration that deploys a Dockerfile clears that file's pending
    // notification.
    connection.subscribe(RunManagerListener.TOPIC, new RunManagerListener() {
      @Override
      public void runConfigurationAdded(@NotNull RunnerAndConfigurationSettings settings) {
        onRunConfigurationAddedOrChanged(settings);
      }

      @Override
      public void runConfigurationChanged(@NotNull RunnerAndConfigurationSettings settings) {
        onRunConfigurationAddedOrChanged(settings);
      }
    });
    // Called after each batch of VFS changes is applied, so created or copied files can already be
    // found when looked up.
    connection.subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
      @Override
      public void after(@NotNull List<? extends VFileEvent> events) {
        onVfsChange(events);
      }
    });
  }

  private void initNotifiers() {
    // A LinkedHashSet keeps the discovery order for the listing and drops duplicate files.
    final Set<VirtualFile> dockerFiles = new LinkedHashSet<>();

    dockerFiles.addAll(DockerDeploymentRuntimeProvider.getDockerFiles(myProject, false));

    final List<RunConfiguration> runConfigurations =
      RunManager.getInstance(myProject).getConfigurationsList(DeployToServerConfigurationTypesRegistrar.getDeployConfigurationType(myCloudType));
    // Removes every Dockerfile that a Docker deploy configuration already uses; for example, if
    // the scan finds a/Dockerfile and b/Dockerfile and one configuration deploys b/Dockerfile,
    // only a/Dockerfile remains.
    for (RunConfiguration runConfiguration : runConfigurations) {
      final VirtualFile usedDockerFile = getDockerFile(runConfiguration);
      if (usedDockerFile != null) {
        dockerFiles.remove(usedDockerFile);
      }
    }

    // When nothing remains, no notification is shown and the map stays empty; otherwise one
    // Notifier for all remaining files is created on the UI thread and registered under each of
    // them.
    if (!dockerFiles.isEmpty()) {
      ApplicationManager.getApplication().invokeLater(() -> {
        final Notifier notifier = new Notifier(new ArrayList<>(dockerFiles));
        for (VirtualFile dockerFile : dockerFiles) {
          myDockerFile2Notifier.put(dockerFile, notifier);
        }
      });
    }
  }

  private void onRunConfigurationAddedOrChanged(RunnerAndConfigurationSettings settings) {
    final VirtualFile usedDockerFile = getDockerFile(settings.getConfiguration());
    if (usedDockerFile == null) {
      return;
    }

    forget(usedDockerFile);
  }

  /**
   * Removes the file's entry and asks its Notifier to expire; a notification that lists several
   * files stays visible, because Notifier.expire acts only when it lists exactly one.
   */
  private void forget(VirtualFile dockerFile) {
    final Notifier notifier = myDockerFile2Notifier.remove(dockerFile);
    if (notifier != null) {
      notifier.expire();
    }
  }

  /**
   * Events whose file cannot be resolved are skipped. A file named exactly Dockerfile goes to
   * dockerFileChanged, and any other affected file is forgotten, so a Dockerfile renamed to
   * another name loses its pending entry.
   */
  private void onVfsChange(List<? extends VFileEvent> events) {
    for (VFileEvent event : events) {
      VirtualFile file = getAffectedFile(event);
      if (file == null) {
        continue;
      }

      if (StringUtil.equals(file.getName(), "Dockerfile")) {
        dockerFileChanged(file, event);
      } else {
        forget(file);
      }
    }
  }

  @Nullable
  private static VirtualFile getAffectedFile(@NotNull VFileEvent event) {
    // Create, delete, move and name-change events carry the file itself; content changes and other
    // property changes yield null.
    if (event instanceof VFileCreateEvent || event instanceof VFileDeleteEvent || event instanceof VFileMoveEvent || isRename(event)) {
      return event.getFile();
    }
    else if (event instanceof VFileCopyEvent) {
      VFileCopyEvent copyEvent = (VFileCopyEvent) event;
      // A copy event names only the destination, so the copy is looked up by its new name under
      // the new parent, which gives null if no such child is found.
      return copyEvent.getNewParent().findChild(copyEvent.getNewChildName());
    }
    return null;
  }

  private static boolean isRename(@NotNull VFileEvent event) {
    return event instanceof VFilePropertyChangeEvent && ((VFilePropertyChangeEvent) event).getPropertyName().equals(VirtualFile.PROP_NAME);
  }

  /**
   * Deletion forgets the file. Any other event for a Dockerfile (create, copy, move, or a rename
   * to Dockerfile) shows a new single-file notification unless the file already has one, so
   * repeated events do not stack balloons.
   */
  private void dockerFileChanged(VirtualFile dockerFile, VFileEvent event) {
    if (event instanceof VFileDeleteEvent) {
      forget(dockerFile);
    }
    else if (!myDockerFile2Notifier.containsKey(dockerFile)) {
      myDockerFile2Notifier.put(dockerFile, new Notifier(Collections.singletonList(dockerFile)));
    }
  }

  /**
   * Returns the Dockerfile a run configuration deploys. It returns null when the configuration is
   * not deploy-to-server, when its source is not a Dockerfile source, when the source has no file,
   * or when the file cannot be found; the true argument lets VfsUtil refresh the VFS first.
   */
  private static VirtualFile getDockerFile(RunConfiguration runConfiguration) {
    if (!(runConfiguration instanceof DeployToServerRunConfiguration)) {
      return null;
    }
    final DeployToServerRunConfiguration deployRunConfiguration = (DeployToServerRunConfiguration)runConfiguration;
    final DeploymentSource deploymentSource = deployRunConfiguration.getDeploymentSource();
    if (!(deploymentSource instanceof DockerfileDeploymentSource)) {
      return null;
    }

    final File file = deploymentSource.getFile();
    return file == null ? null : VfsUtil.findFileByIoFile(file, true);
  }

  /**
   * Owns one balloon that lists one or more Dockerfiles and is shown as soon as the Notifier is
   * built. Its links are routed by href: DISABLE_DOCKER_HREF silences the group, and any other
   * href is taken as a Dockerfile path.
   */
  private class Notifier {
    private static final String DISABLE_DOCKER_HREF = "disable";

    private final Notification myNotification;
    private final Collection<VirtualFile> myDockerFiles;

    public Notifier(Collection<VirtualFile> dockerFiles) {
      myDockerFiles = dockerFiles;

      // The message is the title text, then one bundle line per file showing its system-dependent
      // path, then the disable link, all joined in that order.
      StringBuilder content = new StringBuilder(DockerBundle.getText("dockerfile.detected.title"));
      for (VirtualFile virtualFile : dockerFiles) {
        final String presentableUrl = FileUtil.toSystemDependentName(virtualFile.getPath());
        final String file = DockerBundle.getText("dockerfile.detected.file", presentableUrl);
        content.append(file);
      }
      content.append(DockerBundle.getText("dockerfile.disable.detection", DISABLE_DOCKER_HREF));
      myNotification = myNotifier.showMessage(content.toString(), MessageType.INFO, new NotificationListener() {
        @Override
        public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
          final String eventDescription = event.getDescription();
          if (eventDescription.equals(DISABLE_DOCKER_HREF)) {
            disableNotifications();
          } else {
            setupRunConfiguration(eventDescription);
          }
        }
      });
    }

    public void expire() {
      if (myDockerFiles.size() == 1) {
        myNotification.expire();
      }
    }

    /**
     * Resolves the link's path to a local file and does nothing if it is not found. Otherwise it
     * builds a default Docker deployment for that file and hands it to
     * DockerRunConfigurationCreator along with the first registered Docker server, which is null
     * when none is registered.
     */
    public void setupRunConfiguration(String dockerFilePath) {
      VirtualFile dockerFile = LocalFileSystem.getInstance().findFileByPath(dockerFilePath);
      if (dockerFile == null) {
        return;
      }

      DockerfileDeploymentSource deploymentSource = new DockerfileDeploymentSource(myProject, dockerFile);

      final DockerDeploymentConfiguration deploymentConfiguration =
        myCloudType.createDeploymentConfigurator(myProject).createDefaultConfiguration(deploymentSource);

      final List<RemoteServer<DockerCloudConfiguration>> servers = RemoteServersManager.getInstance().getServers(myCloudType);
      RemoteServer<DockerCloudConfiguration> server = ContainerUtil.getFirstItem(servers);

      new DockerRunConfigurationCreator(myProject, null).setupAndFireDeployment(deploymentSource, deploymentConfiguration, server);
    }

    /**
     * Sets the group's display type to NONE so later notifications of this group are hidden, then
     * expires this balloon; if the group is not registered, only the balloon is expired.
     */
    public void disableNotifications() {
      final NotificationGroup group = NotificationGroup.findRegisteredGroup(myNotification.getGroupId());
      final NotificationsConfiguration notificationsConfiguration = NotificationsConfiguration.getNotificationsConfiguration();
      if (group != null) {
        notificationsConfiguration.changeSettings(group.getDisplayId(), NotificationDisplayType.NONE, false, false);
      }
      myNotification.expire();
    }
  }
}
