/*
 * Watches the project's package.json files and shows sticky balloon notifications offering to
 * install or update dependencies when the declared ones do not match what is installed. Startup,
 * editor opening, external update events, onPackageJsonUpdated and re-enabling all go through
 * scheduleProcessing. It queues files and debounces them on a pooled-thread Alarm, so a burst of
 * triggers becomes one processPackageJsonFiles pass. That pass filters files under a read action
 * and then verifies the rest, hiding notifications for files that match and showing notifications
 * for files that don't. Dismissed files are skipped until re-enabled and are persisted to the
 * workspace as sorted paths, while single-file notifications are tracked per file to avoid showing
 * duplicates.
 */
package com.intellij.javascript.nodejs.packageJson.notification;

import com.google.common.collect.ImmutableList;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependencies;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesVerifier;
import com.intellij.javascript.nodejs.packageJson.PackageJsonGetDependenciesAction;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateListener;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateManager;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonBuildFileManager;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleType;
import com.intellij.openapi.module.ModuleTypeWithWebFeatures;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Alarm;
import com.intellij.util.PsiErrorElementUtil;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import javax.swing.event.HyperlinkEvent;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stored in the workspace file, so the dismissed list is per workspace rather than shared through
 * the project files.
 */
@State(name = "PackageJsonUpdateNotifier", storages = @Storage(StoragePathMacros.WORKSPACE_FILE))
public final class PackageJsonUpdateNotifier implements PersistentStateComponent<Element> {
  private static final Logger LOG = Logger.getInstance(PackageJsonUpdateNotifier.class);

  /**
   * Sticky balloons stay on screen until the user closes them; the false flag keeps them out of
   * the event log by default.
   */
  private static final NotificationGroup NOTIFICATION_GROUP =
    new NotificationGroup("Dependencies from package.json", NotificationDisplayType.STICKY_BALLOON, false, null);

  private static final String DISMISSED = "dismissed";
  /**
   * Every new scheduling cancels the pending request and restarts this delay, so triggers less
   * than a second apart are merged into one pass.
   */
  private static final long MERGING_DELAY_MILLIS = 1000;
  private final Project myProject;
  /**
   * Synchronized because it is read on the alarm's pooled thread and changed by UI actions and
   * loadState.
   */
  private final Set<VirtualFile> myDismissedFiles = Collections.synchronizedSet(new HashSet<>());
  /**
   * Written by the editor listener and read during processing on a pooled thread, hence the
   * concurrent set; processing uses it to notify open files that have no node_modules yet.
   */
  private final Set<VirtualFile> myOpenedPackageJsonFiles = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * Weak values let an unreferenced notification be collected; entries are also removed when their
   * balloon closes.
   */
  private final Map<VirtualFile, Notification> myShownNotifications = ContainerUtil.createWeakValueMap();
  private final Alarm mySchedulingAlarm;
  /**
   * Files accumulate here across cancelled alarm requests, so whichever request finally runs
   * drains all of them.
   */
  private final BlockingQueue<VirtualFile> myScheduledPackageJsonFiles = new LinkedBlockingQueue<>();

  public PackageJsonUpdateNotifier(@NotNull final Project project) {
    myProject = project;
    mySchedulingAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, myProject);

    // Both start and finish reschedule: during an external update the pass only hides
    // notifications, and the pass after it finishes verifies again.
    PackageJsonDependenciesExternalUpdateListener updateListener = new PackageJsonDependenciesExternalUpdateListener() {
      @Override
      public void externalUpdateStarted(@Nullable VirtualFile packageJson) {
        if (packageJson != null) {
          scheduleProcessing(packageJson);
        }
      }

      @Override
      public void externalUpdateFinished(@Nullable VirtualFile packageJson) {
        if (packageJson != null) {
          scheduleProcessing(packageJson);
        }
      }
    };
    PackageJsonDependenciesExternalUpdateManager.getInstance(project).addListener(updateListener);
  }

  private PackageJsonNotifierConfiguration getPackageJsonNotifierConfiguration() {
    return myProject.getService(PackageJsonNotifierConfiguration.class);
  }

  /**
   * Maps a changed file to the project package.json that owns it, so a change to
   * node_modules/foo/package.json rechecks the project's package.json.
   */
  public void onPackageJsonUpdated(@NotNull VirtualFile packageJson, @NotNull ProjectFileIndex fileIndex) {
    VirtualFile projectPackageJson = findProjectPackageJson(packageJson, fileIndex);

    if (projectPackageJson != null) {
      scheduleProcessing(projectPackageJson);
    }
  }

  private void scheduleProcessing(@NotNull VirtualFile packageJson) {
    scheduleProcessing(Collections.singleton(packageJson), MERGING_DELAY_MILLIS);
  }

  @Nullable
  private VirtualFile findProjectPackageJson(@NotNull VirtualFile packageJson, @NotNull ProjectFileIndex fileIndex) {
    if (myProject.isDisposed()) return null;
    if (fileIndex.isInContent(packageJson)) return packageJson;

    final VirtualFile nodeModulesDir = NodeModuleSearchUtil.findAncestorNodeModulesDir(packageJson);
    if (nodeModulesDir != null) {
      final VirtualFile projectPackageJson = NodeModuleUtil.findPackageJsonByNodeModules(nodeModulesDir);

      if (projectPackageJson != null && fileIndex.isInContent(projectPackageJson)) {
        return projectPackageJson;
      }
    }

    return null;
  }

  private void scheduleProcessing(@NotNull final Collection<VirtualFile> packageJsonFiles, long delayMillis) {
    // In unit-test mode nothing is queued, so processing never runs there.
    if (ApplicationManager.getApplication().isUnitTestMode()) return;

    ReadAction.run(() -> {
      if (myProject.isDisposed()) return;

      // Cancelling does not clear the queue. For example, A scheduled at 0 ms and B at 500 ms are
      // processed together as {A, B} at about 1500 ms.
      mySchedulingAlarm.cancelAllRequests();
      myScheduledPackageJsonFiles.addAll(packageJsonFiles);

      mySchedulingAlarm.addRequest(() -> {
        // Draining into a set removes duplicates; files queued after the drain wait for the next
        // request.
        final Set<VirtualFile> files = new HashSet<>(myScheduledPackageJsonFiles.size());
        myScheduledPackageJsonFiles.drainTo(files);
        processPackageJsonFiles(files);
      }, delayMillis);
    });
  }

  @NotNull
  public static PackageJsonUpdateNotifier getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PackageJsonUpdateNotifier.class);
  }

  /**
   * Detection is asynchronous; init runs only if it succeeds, and it gets an immutable copy of the
   * result.
   */
  private void onProjectOpened() {
    getPackageJsonNotifierConfiguration().detectPackageJsonFiles()
      .onSuccess(packageJsonFiles -> init(ImmutableList.copyOf(packageJsonFiles)));
  }

  private void init(@NotNull final List<VirtualFile> packageJsonFiles) {
    // Skipped if the project is disposed before the UI thread runs it.
    ApplicationManager.getApplication().invokeLater(() -> {
      PackageJsonBuildFileManager.getInstance(myProject).setPackageJsonFilesFromConfiguration(packageJsonFiles);

      final List<VirtualFile> openedPackageJsonFiles = Arrays.stream(FileEditorManager.getInstance(myProject).getOpenFiles())
        .filter(PackageJsonUtil::isPackageJsonFile)
        .collect(Collectors.toList());

      // Uses a shorter 300 ms delay for the first check of detected files plus the package.json
      // files already open in editors.
      scheduleProcessing(ContainerUtil.union(packageJsonFiles, openedPackageJsonFiles), 300);

      // Recorded so processing treats these files as open even when they have no node_modules
      // directory.
      myOpenedPackageJsonFiles.addAll(openedPackageJsonFiles);

      // The connection is tied to the project's lifetime, so the listener is dropped with it.
      myProject.getMessageBus().connect(myProject).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
        @Override
        public void fileOpened(@NotNull final FileEditorManager source, @NotNull final VirtualFile file) {
          if (PackageJsonUtil.isPackageJsonFile(file)) {
            myOpenedPackageJsonFiles.add(file);
            scheduleProcessing(file);
          }
        }

        @Override
        public void fileClosed(@NotNull final FileEditorManager source, @NotNull final VirtualFile file) {
          myOpenedPackageJsonFiles.remove(file);

          // Notifications for essential package.json files stay after their editor closes; other
          // ones are hidden.
          if (PackageJsonUtil.isPackageJsonFile(file) && !getPackageJsonNotifierConfiguration().isEssential(file)) {
            hideNotificationLater(file);
          }
        }
      });
    }, myProject.getDisposed());
  }

  /**
   * Runs on the alarm's pooled thread. Filtering happens under a read action, and dependency
   * verification and showing notifications come after it.
   */
  private void processPackageJsonFiles(@NotNull final Set<VirtualFile> packageJsonFiles) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("processPackageJsonFiles " + packageJsonFiles);
    }
    final List<VirtualFile> matchedPackageJsonFiles = new ArrayList<>();

    ReadAction.run(() -> {
      // Without a Node.js interpreter the pass does nothing: no notification is shown or hidden.
      if (myProject.isDisposed() || !NodeJsInterpreterManager.getInstance(myProject).isInterpreterAvailable()) return;

      final boolean externalInstallationRunning = PackageJsonDependenciesExternalUpdateManager.getInstance(myProject).isExternalUpdateRunning();
      final PackageJsonNotifierConfiguration packageJsonNotifierConfiguration = getPackageJsonNotifierConfiguration();
      final ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(myProject);

      for (VirtualFile packageJson : packageJsonFiles) {
        // Invalid, non-npm, dismissed, or files not counted as Node.js package.json files (see
        // isNodeJsPackageJson) are skipped, leaving any existing notification untouched.
        if (!packageJson.isValid()
            || !packageJsonNotifierConfiguration.isNpmPackageJson(packageJson)
            || isPackageJsonNotificationSuppressed(packageJson)
            || !isNodeJsPackageJson(packageJson, fileIndex)) {
          // do not notify for not npm or suppressed package.json
          continue;
        }
        VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(packageJson);
        // Without node_modules, only essential or open files go on to get an "install"
        // notification.
        if (nodeModulesDir == null && !packageJsonNotifierConfiguration.isEssential(packageJson) && !myOpenedPackageJsonFiles.contains(packageJson)) {
          // no 'node_modules' dir and the package.json is neither essential nor opened
          continue;
        }
        // Files with parse errors are skipped, so a half-edited package.json does not trigger a
        // notification.
        if (PsiErrorElementUtil.hasErrors(myProject, packageJson)) {
          continue;
        }

        PackageJsonDependencies dependencies = PackageJsonDependencies.getOrCreate(myProject, packageJson);

        if (dependencies == null || dependencies.isEmpty()) {
          continue;
        }

        // While an external update runs, notifications are hidden instead of shown; the finish
        // event schedules a new check.
        if (externalInstallationRunning) {
          hideNotificationLater(packageJson);
          continue;
        }

        // A staging directory inside node_modules is taken as an install in progress, so the file
        // is handled the same way as during an external update.
        if (isNodeModulesUpdatingExternally(packageJson)) {
          hideNotificationLater(packageJson);
          continue;
        }
        matchedPackageJsonFiles.add(packageJson);
      }
    });

    final List<VirtualFile> dontMatchPackageJsons = new ArrayList<>();

    for (VirtualFile packageJson : matchedPackageJsonFiles) {
      // True means the installed dependencies match the declared ones; this runs after the read
      // action has ended.
      boolean depsMatched = new PackageJsonDependenciesVerifier(myProject, packageJson).verify();

      if (depsMatched) {
        hideNotificationLater(packageJson);
      }
      else {
        dontMatchPackageJsons.add(packageJson);
      }
    }

    // Returns at once when the list is empty.
    showNotification(dontMatchPackageJsons);
  }

  private boolean isPackageJsonNotificationSuppressed(@NotNull VirtualFile packageJson) {
    return myDismissedFiles.contains(packageJson);
  }

  /**
   * Removes the file from the dismissed set, then schedules a fresh check so a pending mismatch is
   * shown again.
   */
  void enableNotificationForPackageJson(@NotNull VirtualFile packageJson) {
    myDismissedFiles.remove(packageJson);
    scheduleProcessing(packageJson);
  }

  void enableNotificationForAllPackageJsonFiles() {
    // Copied before clearing, so the rescheduled check covers every file that was dismissed.
    List<VirtualFile> packageJsonFiles = new ArrayList<>(myDismissedFiles);
    myDismissedFiles.clear();
    scheduleProcessing(packageJsonFiles, MERGING_DELAY_MILLIS);
  }

  private static boolean isNodeModulesUpdatingExternally(@NotNull VirtualFile packageJson) {
    File parentDir = VfsUtilCore.virtualToIoFile(packageJson).getParentFile();
    // A missing parent directory returns true, which makes processing skip the file.
    if (parentDir == null) return true;

    return new File(parentDir, "node_modules" + File.separator + ".staging").isDirectory();
  }

  /**
   * Several files get one combined notification that is not registered, so it is not checked for
   * duplicates. For example, three files give "From <link> and 2 others". A single file gets
   * "Install" if it has no node_modules and "Update" otherwise, unless its balloon is still
   * visible.
   */
  private void showNotification(@NotNull final List<VirtualFile> packageJsonFiles) {
    if (packageJsonFiles.isEmpty()) return;

    ApplicationManager.getApplication().invokeLater(() -> {
      // Cannot be null because the empty case returned above.
      VirtualFile file = Objects.requireNonNull(ContainerUtil.getFirstItem(packageJsonFiles));
      if (packageJsonFiles.size() > 1) {
        Notification notification = NOTIFICATION_GROUP.createNotification("Install Dependencies", "From " +
                                                                                                   createFileLink(file) +
                                                                                                   " and " +
                                                                                                   (packageJsonFiles.size() - 1) +
                                                                                                   " others",
                                                                          NotificationType.INFORMATION, new MyNotificationListener());
        notification.addAction(new PackageJsonSeveralFilesAction(myProject, packageJsonFiles, notification));
        notification.addAction(new PackageJsonDismissAction(packageJsonFiles, notification));
        notification.notify(myProject);
      }
      else {
        if (isNotificationShownFor(file)) {
          return;
        }
        VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(file);
        if (nodeModulesDir == null) {
          Notification notification = NOTIFICATION_GROUP.createNotification("Install Dependencies",
                                                                            "From " + createFileLink(file),
                                                                            NotificationType.INFORMATION,
                                                                            new MyNotificationListener());
          // The true flag here and false in the update branch tell the action whether it is
          // installing into a missing node_modules or updating an existing one.
          notification.addAction(new PackageJsonGetDependenciesAction(file, true, notification));
          notification.addAction(new PackageJsonDismissAction(packageJsonFiles, notification));
          notification.notify(myProject);
          register(file, notification);
        }
        else {
          Notification notification = NOTIFICATION_GROUP.createNotification("Update Dependencies",
                                                                            "From " + createFileLink(file),
                                                                            NotificationType.INFORMATION,
                                                                            new MyNotificationListener());
          notification.addAction(new PackageJsonGetDependenciesAction(file, false, notification));
          notification.addAction(new PackageJsonDismissAction(packageJsonFiles, notification));
          notification.notify(myProject);
          register(file, notification);
        }
      }
    }, myProject.getDisposed());
  }

  private boolean isNotificationShownFor(@NotNull VirtualFile packageJson) {
    // A notification counts as shown only while its balloon exists and is not disposed; a closed
    // balloon does not block a new notification.
    Notification previously = myShownNotifications.get(packageJson);
    if (previously != null) {
      Balloon balloon = previously.getBalloon();
      return balloon != null && !balloon.isDisposed();
    }
    return false;
  }

  private void hideNotificationLater(@NotNull VirtualFile packageJson) {
    // Expires on the UI thread and is skipped if the project is disposed first.
    ApplicationManager.getApplication().invokeLater(() -> {
      Notification previously = myShownNotifications.get(packageJson);
      if (previously != null && !previously.isExpired()) {
        previously.expire();
      }
    }, myProject.getDisposed());
  }

  private void register(@NotNull final VirtualFile packageJson, @NotNull Notification notification) {
    // Tracked only when a balloon was created; the close listener removes the entry, so the map
    // holds only notifications on screen.
    Balloon balloon = notification.getBalloon();
    if (balloon != null) {
      myShownNotifications.put(packageJson, notification);
      balloon.addListener(new JBPopupListener() {
        @Override
        public void onClosed(@NotNull LightweightWindowEvent event) {
          myShownNotifications.remove(packageJson);
        }
      });
    }
  }

  @NotNull
  private String createFileLink(@NotNull final VirtualFile file) {
    return createLink(file.getPath(), JsbtUtil.getRelativePath(myProject, file, false));
  }

  @NotNull
  private static String createLink(@NotNull final String href, @NotNull final String linkText) {
    // Both parts are XML-escaped, so quotes or ampersands in paths cannot break the HTML.
    return "<a href='" + StringUtil.escapeXmlEntities(href) + "'>" + StringUtil.escapeXmlEntities(linkText) + "</a>";
  }

  private static boolean isNodeJsPackageJson(@NotNull VirtualFile packageJson, @NotNull ProjectFileIndex fileIndex) {
    // True only if the file belongs to a live module, that module has web features (when its type
    // can report them), and no node_modules directory lies between the file and its content root.
    Module module = fileIndex.getModuleForFile(packageJson, true);
    if (module == null || module.isDisposed()) return false;
    ModuleType<?> type = ModuleType.get(module);
    if (type instanceof ModuleTypeWithWebFeatures && !((ModuleTypeWithWebFeatures)type).hasWebFeatures(module)) return false;

    VirtualFile root = fileIndex.getContentRootForFile(packageJson, true);
    if (root != null && !NodeModuleUtil.hasNodeModulesDirInPath(packageJson, root)) {
      return true;
    }

    return false;
  }

  @NotNull
  @Override
  public Element getState() {
    // Invalid files are dropped and paths are sorted, so the saved state does not depend on set
    // iteration order.
    Element state = new Element("root");
    List<String> dismissed = new ArrayList<>();
    for (VirtualFile file : myDismissedFiles) {
      if (file.isValid()) {
        dismissed.add(file.getPath());
      }
    }
    Collections.sort(dismissed);
    JDOMExternalizerUtil.addChildrenWithValueAttribute(state, "dismissed", dismissed);
    return state;
  }

  @Override
  public void loadState(@NotNull Element state) {
    // Paths that no longer resolve, are invalid or are not package.json files are dropped, and the
    // result replaces the whole dismissed set.
    List<String> dismissed = JDOMExternalizerUtil.getChildrenValueAttributes(state, "dismissed");
    dismissed = new ArrayList<>(dismissed);
    List<VirtualFile> files = new ArrayList<>();
    for (String path : dismissed) {
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
      if (file != null && file.isValid() && PackageJsonUtil.isPackageJsonFile(file)) {
        files.add(file);
      }
    }
    myDismissedFiles.clear();
    myDismissedFiles.addAll(files);
  }

  /**
   * Expires its notification and dismisses every file it lists. It then posts an event-log-only
   * message, built from a new group with display type NONE and logging on, that links those files
   * and names the action for re-enabling notifications.
   */
  private class PackageJsonDismissAction extends DumbAwareAction {
    private final Collection<? extends VirtualFile> myPackageJsonFiles;
    private final Notification myNotification;

    PackageJsonDismissAction(@NotNull final Collection<? extends VirtualFile> packageJsonFiles,
                             @NotNull final Notification notification) {
      super("Don't ask again");
      myPackageJsonFiles = packageJsonFiles;
      myNotification = notification;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      myNotification.expire();
      myDismissedFiles.addAll(myPackageJsonFiles);

      NotificationDisplayType displayType = NotificationDisplayType.NONE;
      NotificationGroup group = new NotificationGroup("Enable Notifications for package.json Action", displayType, true, null);

      final List<String> links = ContainerUtil.map(myPackageJsonFiles, (packageJson) -> createFileLink(packageJson));

      Notification notification = group.createNotification(null, null, "Notifications for installing dependencies from " +
                                                                       StringUtil.join(links, ", ") +
                                                                       " are disabled.<p>" +
                                                                       " Enable them back with the \"" +
                                                                       "Enable Notifications about Installing Dependencies from package.json" +
                                                                       "\" action.",
                                                           NotificationType.INFORMATION, new MyNotificationListener());
      notification.notify(myProject);
    }
  }

  /**
   * When a link is clicked, it opens the file whose absolute path is stored in the link's href, if
   * that file still exists.
   */
  private class MyNotificationListener implements NotificationListener {
    @Override
    public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
      if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        final VirtualFile file = LocalFileSystem.getInstance().findFileByPath(event.getDescription());
        if (file != null && file.isValid()) {
          FileEditorManager.getInstance(myProject).openFile(file, true);
        }
      }
    }
  }

  /**
   * Runs in the background at project open and starts package.json detection, which leads to the
   * first check.
   */
  public static class MyStartupActivity implements StartupActivity.Background {
    @Override
    public void runActivity(@NotNull Project project) {
      getInstance(project).onProjectOpened();
    }
  }
}
