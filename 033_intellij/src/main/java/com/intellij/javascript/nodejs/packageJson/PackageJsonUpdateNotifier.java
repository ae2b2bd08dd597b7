/*
 * Finds package.json files in web modules and shows a sticky balloon when their dependencies need
 * to be installed or updated. Files come in three ways: when the project opens (module content
 * roots plus a filename-index search), when a file is added (processed at once), or when its
 * content changes (processed one second later on the Swing thread). processPackageJsonFiles needs
 * read access. It skips dismissed files, compares each file's dependencies with the last ones
 * recorded in myPrevDeps, and collects files whose node_modules is missing or fails verification.
 * showNotification shows one combined notification or a per-file one. Files the user marks "Don't
 * ask again" are saved by path through getState and loadState.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.packageJson.notification.PackageJsonSeveralFilesAction;
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.WebModuleTypeBase;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupAdapter;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.VolatileNotNullLazyValue;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Alarm;
import com.intellij.util.PsiErrorElementUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.WeakValueHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.event.HyperlinkEvent;

import org.apache.commons.lang.StringEscapeUtils;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
  name = "PackageJsonUpdateNotifier",
  storages = @Storage("$WORKSPACE_FILE$")
)
public class PackageJsonUpdateNotifier implements PersistentStateComponent<Element> {

  private static final Logger LOG = Logger.getInstance(PackageJsonUpdateNotifier.class);
  /**
   * Group for sticky balloons that stay until closed or expired. The false argument keeps them out
   * of the event log by default.
   */
  private static final NotificationGroup NOTIFICATION_GROUP =
    new NotificationGroup("Dependencies from package.json", NotificationDisplayType.STICKY_BALLOON, false, null);
  /**
   * Link target in the single-file message. MyNotificationListener ignores the href and opens its
   * own file on any activated link.
   */
  private static final String PACKAGE_JSON_HREF = "package.json";
  private static final String DISMISSED = "dismissed";

  private final Project myProject;
  private final ProjectFileIndex myFileIndex;
  /**
   * Dependencies last recorded per file. The value is written even when it is null or empty, so an
   * unchanged file with node_modules present is not verified again. Held in a synchronized
   * wrapper.
   */
  private final Map<VirtualFile, PackageJsonDependencies> myPrevDeps = Collections.synchronizedMap(new HashMap<>());
  /**
   * Files excluded from all later processing. The dismiss action adds to it, getState saves it and
   * loadState replaces it.
   */
  private final Set<VirtualFile> myDismissedFiles = Collections.synchronizedSet(new HashSet<>());
  /**
   * Single-file notifications whose balloon is on screen. The values are weak, so an entry can
   * vanish once nothing else holds the notification. register adds entries and the balloon's close
   * listener removes them.
   */
  private final Map<VirtualFile, Notification> myShownNotifications = new WeakValueHashMap<>();
  /**
   * Checks for a configured interpreter on first use and then reuses the answer. A later
   * interpreter change is not seen.
   */
  private final VolatileNotNullLazyValue<Boolean> myNodeInterpreterFound;

  public PackageJsonUpdateNotifier(@NotNull final Project project, @NotNull ProjectFileIndex fileIndex) {
    myProject = project;
    myFileIndex = fileIndex;
    myNodeInterpreterFound = VolatileNotNullLazyValue.createValue(() -> {
      NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(myProject).getInterpreter();
      return interpreter != null;
    });
  }

  /**
   * Each call makes a new Alarm tied to the project's lifetime, so rapid edits each schedule their
   * own run one second later. The run happens on the Swing thread, which gives the read access
   * that processPackageJsonFiles checks for.
   */
  public void onPackageJsonContentChanged(@NotNull VirtualFile packageJson) {
    Alarm alarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD, myProject);
    alarm.addRequest(
      () -> processPackageJsonFiles(Collections.singleton(packageJson)),
      1000, ModalityState.NON_MODAL
    );
  }

  /**
   * Runs at once, so the caller must already hold read access.
   */
  public void onPackageJsonAdded(@NotNull VirtualFile packageJson) {
    processPackageJsonFiles(Collections.singleton(packageJson));
  }

  @NotNull
  public static PackageJsonUpdateNotifier getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PackageJsonUpdateNotifier.class);
  }

  /**
   * Content-root files and index results go into one set, so a file found both ways is processed
   * once. If the index search is cancelled, only the content-root files are processed.
   */
  public void onProjectOpened() {
    ReadAction.run(() -> {
      if (myProject.isDisposed()) {
        return;
      }
      Set<VirtualFile> packageJsonFiles = new HashSet<>();
      for (Module module : ModuleManager.getInstance(myProject).getModules()) {
        for (VirtualFile contentRoot : ModuleRootManager.getInstance(module).getContentRoots()) {
          VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(contentRoot);
          if (packageJson != null) packageJsonFiles.add(packageJson);
        }
      }
      try {
        Collection<VirtualFile> files = FilenameIndex.getVirtualFilesByName(
          myProject, "package.json", GlobalSearchScope.projectScope(myProject)
        );
        packageJsonFiles.addAll(files);
      }
      catch (ProcessCanceledException e) {
        LOG.info("Failed to locate all package.json files in project");
      }
      processPackageJsonFiles(packageJsonFiles);
    });
  }

  /**
   * Example of the cases: node_modules missing adds the file. node_modules present with unchanged
   * dependencies does nothing. New or changed dependencies are verified; passing expires any shown
   * notification and failing adds the file. Files with no dependencies or with syntax errors are
   * only recorded.
   */
  private void processPackageJsonFiles(@NotNull Set<VirtualFile> packageJsonFiles) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    if (myProject.isDisposed()) {
      return;
    }
    final List<VirtualFile> result = new ArrayList<>();
    for (VirtualFile file : packageJsonFiles) {
      // A dismissed or non-web file is skipped before the put below, so its dependencies are never
      // recorded.
      if (myDismissedFiles.contains(file) || !isInWebModule(file)) continue;
      PackageJsonDependencies deps = PackageJsonDependencies.getOrCreate(myProject, file);
      if (deps != null && !deps.isEmpty() && !PsiErrorElementUtil.hasErrors(myProject, file)) {
        // While node_modules/.staging exists, any shown notification is expired and the file is
        // skipped without being recorded. It is then compared afresh on the next pass.
        if (isNodeModulesUpdatingExternally(file)) {
          hideNotificationLater(file);
          continue;
        }
        VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(file);
        if (nodeModulesDir != null) {
          PackageJsonDependencies prevDeps = myPrevDeps.get(file);
          if (prevDeps == null || !prevDeps.equals(deps)) {
            if (new PackageJsonDependenciesVerifier(myProject, file).verify()) {
              hideNotificationLater(file);
            }
            else {
              result.add(file);
            }
          }
        }
        else {
          result.add(file);
        }
      }
      myPrevDeps.put(file, deps);
    }
    // Nothing is shown without a Node.js interpreter, though the files are still recorded in
    // myPrevDeps.
    if (!result.isEmpty() && myNodeInterpreterFound.getValue()) {
      showNotification(result);
    }
  }

  private static boolean isNodeModulesUpdatingExternally(@NotNull VirtualFile packageJson) {
    final File parent = VfsUtilCore.virtualToIoFile(packageJson).getParentFile();
    // A file with no parent directory is treated as updating and skipped.
    if (parent == null) return true;
    return new File(parent, "node_modules" + File.separator + ".staging").isDirectory();
  }

  private void showNotification(@NotNull List<VirtualFile> packageJsonFiles) {
    if (packageJsonFiles.isEmpty()) return;
    // Deferred to the UI thread and dropped if the project is disposed first. Whether node_modules
    // exists is checked again at display time.
    ApplicationManager.getApplication().invokeLater(() -> {
      // The combined notification has no listener and is not registered, so it is not checked for
      // duplicates and can appear again on later passes.
      if (packageJsonFiles.size() > 1) {
        Notification notification = NOTIFICATION_GROUP.createNotification(
          "Install Dependencies", "From " + packageJsonFiles.size() + " package.json files",
          NotificationType.INFORMATION, null);
        notification.addAction(new PackageJsonSeveralFilesAction(myProject, packageJsonFiles, notification));
        notification.addAction(new PackageJsonDismissAction(packageJsonFiles, notification));
        notification.notify(myProject);
      }
      else {
        // Exactly one file remains here, because an empty list returned earlier.
        final VirtualFile packageJson = Objects.requireNonNull(ContainerUtil.getFirstItem(packageJsonFiles));
        // Avoids stacking a second balloon for a file whose balloon is still open.
        if (isNotificationShownFor(packageJson)) {
          return;
        }
        VirtualFile nodeModulesDir = NodeModuleUtil.findNodeModulesByPackageJson(packageJson);
        String packageJsonPath = JsbtUtil.getRelativePath(myProject, packageJson, false);
        if (nodeModulesDir == null) {
          Notification notification = NOTIFICATION_GROUP.createNotification(
            "Install Dependencies", "From " + createLink(PACKAGE_JSON_HREF, packageJsonPath),
            NotificationType.INFORMATION, new MyNotificationListener(packageJson));
          // true requests an install because node_modules is missing. The update branch below
          // passes false.
          notification.addAction(new PackageJsonGetDependenciesAction(packageJson, true, notification));
          notification.addAction(new PackageJsonDismissAction(packageJsonFiles, notification));
          notification.notify(myProject);
          register(packageJson, notification);
        }
        else {
          Notification notification = NOTIFICATION_GROUP.createNotification(
            "Update Dependencies", "From " + createLink(PACKAGE_JSON_HREF, packageJsonPath),
            NotificationType.INFORMATION, new MyNotificationListener(packageJson));
          notification.addAction(new PackageJsonGetDependenciesAction(packageJson, false, notification));
          notification.addAction(new PackageJsonDismissAction(packageJsonFiles, notification));
          notification.notify(myProject);
          register(packageJson, notification);
        }
      }
    }, myProject.getDisposed());
  }

  /**
   * Counts as shown only while a balloon exists and is not disposed. A tracked notification
   * without a balloon does not block a new one.
   */
  private boolean isNotificationShownFor(@NotNull VirtualFile packageJson) {
    Notification notification = myShownNotifications.get(packageJson);
    if (notification != null) {
      Balloon balloon = notification.getBalloon();
      return balloon != null && !balloon.isDisposed();
    }
    return false;
  }

  /**
   * Deferred to the UI thread like showing. It expires only a notification that is tracked and not
   * yet expired.
   */
  private void hideNotificationLater(@NotNull VirtualFile packageJson) {
    ApplicationManager.getApplication().invokeLater(() -> {
      Notification notification = myShownNotifications.get(packageJson);
      if (notification != null && !notification.isExpired()) {
        notification.expire();
      }
    }, myProject.getDisposed());
  }

  /**
   * A notification with no balloon yet is not tracked. Removing the entry on close lets the next
   * pass notify again.
   */
  private void register(@NotNull VirtualFile packageJson, @NotNull Notification notification) {
    Balloon balloon = notification.getBalloon();
    if (balloon != null) {
      myShownNotifications.put(packageJson, notification);
      balloon.addListener(new JBPopupAdapter() {
        @Override
        public void onClosed(LightweightWindowEvent event) {
          myShownNotifications.remove(packageJson);
        }
      });
    }
  }

  @NotNull
  private static String createLink(@NotNull String href, @NotNull String linkText) {
    return "<a href='" + StringEscapeUtils.escapeXml(href) + "'>" + StringEscapeUtils.escapeXml(linkText) + "</a>";
  }

  /**
   * Climbs parent directories while they belong to the same module. Any node_modules ancestor
   * rejects the file, so web/node_modules/lib/package.json returns false while web/package.json
   * returns true.
   */
  private boolean isInWebModule(@NotNull VirtualFile file) {
    if (myFileIndex.getContentRootForFile(file, true) == null) {
      return false;
    }
    Module module = myFileIndex.getModuleForFile(file, true);
    if (module == null || !WebModuleTypeBase.isWebModule(module)) return false;
    // Stops at the module boundary, where getModuleForFile returns another module or null (for
    // example above the top directory).
    while (myFileIndex.getModuleForFile(file, true) == module) {
      if (NodeModulesDirectoryManager.isNodeModulesDir(file)) return false;
      file = file.getParent();
    }
    return true;
  }

  @Nullable
  @Override
  public Element getState() {
    Element root = new Element("root");
    List<String> paths = ContainerUtil.newArrayList();
    for (VirtualFile file : myDismissedFiles) {
      if (file.isValid()) {
        paths.add(file.getPath());
      }
    }
    Collections.sort(paths);
    JDOMExternalizerUtil.addChildrenWithValueAttribute(root, DISMISSED, paths);
    return root;
  }

  @Override
  public void loadState(Element state) {
    // Copies the list before use. Paths that no longer resolve to a valid package.json are
    // dropped, so stale entries disappear on the next save.
    List<String> paths = JDOMExternalizerUtil.getChildrenValueAttributes(state, DISMISSED);
    paths = ContainerUtil.newArrayList(paths);
    myDismissedFiles.clear();
    for (String path : paths) {
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
      if (file != null && file.isValid() && PackageJsonUtil.isPackageJsonFile(file)) {
        myDismissedFiles.add(file);
      }
    }
  }

  /**
   * Used by both kinds of notification. It silences every file the notification listed, so
   * dismissing the combined balloon excludes all of them.
   */
  private class PackageJsonDismissAction extends DumbAwareAction {
    private final Collection<VirtualFile> myPackageJsonFiles;
    private final Notification myNotification;

    public PackageJsonDismissAction(@NotNull Collection<VirtualFile> packageJsonFiles, @NotNull Notification notification) {
      super("Don't ask again");
      myPackageJsonFiles = packageJsonFiles;
      myNotification = notification;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      execute();
    }

    private void execute() {
      // Expires first so the balloon closes at once, then records the files for later runs and for
      // getState.
      myNotification.expire();
      myDismissedFiles.addAll(myPackageJsonFiles);
    }
  }

  private class MyNotificationListener implements NotificationListener {
    private final VirtualFile myPackageJson;

    public MyNotificationListener(@NotNull VirtualFile packageJson) {
      myPackageJson = packageJson;
    }

    @Override
    public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
      // Hover enter and exit events are ignored; only a click opens the file.
      if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
        return;
      }
      FileEditorManager fileManager = FileEditorManager.getInstance(myProject);
      if (fileManager != null) {
        // true focuses the editor showing the package.json.
        fileManager.openFile(myPackageJson, true);
      }
    }
  }
}
