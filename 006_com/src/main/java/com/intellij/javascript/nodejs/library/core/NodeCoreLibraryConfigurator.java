/*
 * Prepares the Node.js core library for one interpreter version and links it to the project. A
 * cancellable background task wipes and recreates a per-version directory under the JavaScript
 * config directory. It starts the typings download, fetches core module sources into that
 * directory, and stores the version in project properties. After a VFS refresh of the directory,
 * it installs a sources snapshot into the core library manager. A submitted transaction then
 * commits library changes, associates the library with the requested roots and signals a roots
 * change. Any failure shows an error balloon, and the caller's callback still runs.
 */
package com.intellij.javascript.nodejs.library.core;

import com.intellij.execution.ExecutionException;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NodeCoreLibraryConfigurator {
  static final Logger LOG = Logger.getInstance(NodeCoreLibraryConfigurator.class);
  /**
   * Project property key whose value is the raw version string of the last configuration that got
   * past source fetching; absent or empty means not configured.
   */
  private static final String NODE_CORE_LIBRARY_CONFIGURED_VERSION = "javascript.nodejs.core.library.configured.version";

  private final Project myProject;
  private final NodeCoreLibraryManager myCoreLibraryManager;

  public NodeCoreLibraryConfigurator(@NotNull Project project) {
    myProject = project;
    myCoreLibraryManager = NodeCoreLibraryManager.getInstance(project);
  }

  @NotNull
  public static NodeCoreLibraryConfigurator getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, NodeCoreLibraryConfigurator.class);
  }

  @NotNull
  public NodeCoreLibraryManager getCoreLibraryManager() {
    return myCoreLibraryManager;
  }

  /**
   * Blank or missing stored text yields null without parsing.
   */
  @Nullable
  public SemVer getConfiguredCoreLibraryVersion() {
    String value = getConfiguredCoreLibraryVersionStr();
    if (StringUtil.isEmptyOrSpaces(value)) {
      return null;
    }
    return SemVer.parseFromText(value);
  }

  /**
   * Turns an absent property into an empty string, so callers test emptiness instead of null.
   */
  @NotNull
  public static String getConfiguredCoreLibraryVersionStr(@NotNull Project project) {
    return StringUtil.notNullize(PropertiesComponent.getInstance(project)
                                   .getValue(NODE_CORE_LIBRARY_CONFIGURED_VERSION));
  }

  @NotNull
  public String getConfiguredCoreLibraryVersionStr() {
    return getConfiguredCoreLibraryVersionStr(myProject);
  }

  private void setCoreLibraryConfigured(@NotNull String version) {
    PropertiesComponent.getInstance(myProject).setValue(NODE_CORE_LIBRARY_CONFIGURED_VERSION, version, null);
  }

  /**
   * Runs on the background task thread; the callback passed in is handed on to
   * scheduleLibrariesUpdate on both the success and failure paths.
   */
  private void configure(@NotNull NodeJsInterpreter interpreter,
                         @NotNull SemVer version,
                         @NotNull List<VirtualFile> rootsToAssociateWith,
                         @Nullable Runnable onDone) {
    try {
      String versionStr = version.getRawVersion();

      // The whole version directory is deleted first so core modules and typings from an earlier
      // run for the same version cannot mix with freshly fetched ones.
      File nodeVersionDir = getNodeVersionDir(versionStr);
      FileUtil.delete(nodeVersionDir);
      File coreModulesSrcDir = getCoreModulesSrcDir(versionStr);
      FileUtil.createDirectory(coreModulesSrcDir);

      File typingsDir = getTypingsDir(versionStr);
      FileUtil.createDirectory(typingsDir);
      ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
      // The npm package may be null here when neither lookup in getNpmPackage finds one.
      NodeTypingsDownloader downloader = new NodeTypingsDownloader(interpreter, getNpmPackage(interpreter), typingsDir);
      Future<?> typingsInfoFuture = downloader.download(indicator);

      NodeCoreSourcesFetchSession session = new NodeCoreSourcesFetchSession(myProject, interpreter, coreModulesSrcDir);
      // Sources are fetched synchronously while the typings download started above proceeds behind
      // its future.
      session.fetchSourcesSync();

      try {
        // Waits at most 60 seconds after the source fetch returns; a timeout or download failure
        // is only logged, so configuration continues without typings.
        typingsInfoFuture.get(60, TimeUnit.SECONDS);
      }
      catch (Exception e) {
        LOG.warn("Cannot download @types/node", e);
      }

      // Stored before the refresh, so the version counts as configured even if typings are missing
      // or the snapshot turns out null.
      setCoreLibraryConfigured(versionStr);
      // The snapshot is built only after the refresh, because getSnapshot finds the core-modules
      // directory through the local file system and returns null for an unrefreshed directory.
      refresh(nodeVersionDir, () -> {
        ReadAction.run(() -> {
          NodeCoreSourcesSnapshot snapshot = getSnapshot(coreModulesSrcDir);
          myCoreLibraryManager.setSnapshot(snapshot);
        });
        scheduleLibrariesUpdate(true, rootsToAssociateWith, onDone);
      });
    }
    catch (IOException | ExecutionException e) {
      // Reached on I/O or execution failures; the version is not stored, and the update is
      // scheduled with success false, so nothing is committed or associated but the callback still
      // runs.
      NotificationGroup group = new NotificationGroup("Node.js coding assistance", NotificationDisplayType.BALLOON, true);
      group.createNotification("Cannot enable Node.js coding assistance",
                               StringUtil.notNullize(ExceptionUtil.getMessage(e)),
                               NotificationType.ERROR,
                               null).notify(myProject);
      LOG.warn("Cannot configure Node.js Core library", e);
      scheduleLibrariesUpdate(false, rootsToAssociateWith, onDone);
    }
  }

  @Nullable
  static NodeCoreSourcesSnapshot getSnapshot(@NotNull File coreModulesSrcDir) {
    VirtualFile coreModulesSrcVirtualDir = LocalFileSystem.getInstance().findFileByIoFile(coreModulesSrcDir);
    return coreModulesSrcVirtualDir != null ? new NodeCoreSourcesSnapshot(coreModulesSrcVirtualDir) : null;
  }

  @Nullable
  private NodePackage getNpmPackage(@NotNull NodeJsInterpreter interpreter) {
    NodePackage pkg = NpmManager.getInstance(myProject).getPackage(interpreter);
    if (pkg == null) {
      return NpmUtil.resolveRef(NodePackageRef.create("npm"), myProject, interpreter);
    }
    return pkg;
  }

  /**
   * The finish runnable runs after the write action in the same application transaction, even when
   * the directory is missing and the refresh is skipped.
   */
  private static void refresh(@NotNull File nodeVersionDir, @NotNull Runnable finishRunnable) {
    TransactionGuard.submitTransaction(ApplicationManager.getApplication(), () -> {
      WriteAction.run(() -> {
        VirtualFile nodeVersionVirtualDir = VfsUtil.findFileByIoFile(nodeVersionDir, true);
        if (nodeVersionVirtualDir == null) {
          LOG.warn("Cannot find " + nodeVersionDir.getAbsolutePath() + ", refresh skipped");
          return;
        }
        LOG.debug("Refreshing " + nodeVersionVirtualDir.getPath());
        // Synchronous recursive refresh that reloads children, so the new files are visible before
        // the finish runnable runs.
        VfsUtil.markDirtyAndRefresh(false, true, true, nodeVersionVirtualDir);
      });
      finishRunnable.run();
    });
  }

  /**
   * Commit, association and roots change happen only on success; the callback runs last in either
   * case, inside the project transaction.
   */
  private void scheduleLibrariesUpdate(boolean success, @NotNull List<VirtualFile> rootsToAssociateWith, @Nullable Runnable onDone) {
    TransactionGuard.submitTransaction(myProject, () -> {
      WriteAction.run(() -> {
        if (success) {
          JSLibraryManager.getInstance(myProject).commitChanges();
        }
      });
      if (success) {
        associateWith(rootsToAssociateWith);
        // Empty roots change whose events let the project pick up the newly committed library.
        WriteAction.run(() -> ProjectRootManagerEx.getInstanceEx(myProject).makeRootsChange(EmptyRunnable.getInstance(), false, true));
      }
      if (onDone != null) {
        onDone.run();
      }
    });
  }

  /**
   * A null entry in the list associates the library with the whole project.
   */
  private void associateWith(@NotNull List<VirtualFile> rootsToAssociateWith) {
    ScriptingLibraryMappings libraryMappings = JSLibraryMappings.getInstance(myProject);
    for (VirtualFile root : rootsToAssociateWith) {
      libraryMappings.associate(root, "Node.js Core", true);
      LOG.info("Library 'Node.js Core' have been associated with " + (root == null ? "project" : root.getPath()));
    }
  }

  @NotNull
  static File getNodeVersionDir(@NotNull String versionStr) {
    // For version "12.16.1" this gives the config JavaScript directory plus nodejs/12.16.1, which
    // holds the core-modules and node-typings subdirectories.
    return new File(JSUtils.getConfigJavaScriptDirPath() + File.separatorChar + "nodejs" + File.separatorChar + versionStr);
  }

  @NotNull
  public static File getCoreModulesSrcDir(@NotNull String versionStr) {
    return new File(getNodeVersionDir(versionStr), "core-modules");
  }

  @NotNull
  public static File getTypingsDir(@NotNull String versionStr) {
    return new File(getNodeVersionDir(versionStr), "node-typings");
  }

  /**
   * Volatile so values written by the test hooks are seen by other threads.
   */
  volatile List<VirtualFile> myTestCoreModuleFiles;

  /**
   * An empty argument list clears the snapshot; otherwise the snapshot is rooted at the parent of
   * the first file, so all files are expected to share that directory.
   */
  public void setCoreModulesForTests(VirtualFile @NotNull ... testCoreModuleFiles) {
    myTestCoreModuleFiles = Arrays.asList(testCoreModuleFiles);
    if (myTestCoreModuleFiles.isEmpty()) {
      myCoreLibraryManager.setSnapshot(null);
    }
    else {
      VirtualFile parentDir = Objects.requireNonNull(ContainerUtil.getFirstItem(myTestCoreModuleFiles)).getParent();
      myCoreLibraryManager.setSnapshot(new NodeCoreSourcesSnapshot(parentDir));
    }
    // Committed immediately so the library reflects the replaced snapshot without a background
    // configuration.
    JSLibraryManager.getInstance(myProject).commitChanges();
  }

  public void removeAllCoreModulesForTests() {
    myTestCoreModuleFiles = null;
    myCoreLibraryManager.setSnapshot(null);
    JSLibraryManager.getInstance(myProject).commitChanges();
  }

  public void configureAndAssociateWithProject(@NotNull NodeJsInterpreter interpreter,
                                               @NotNull SemVer version,
                                               @Nullable Runnable onDone) {
    // A single null root means association with the whole project.
    configureAndAssociateWith(interpreter, version, Collections.singletonList(null), onDone);
  }

  public void configureAndAssociateWith(@NotNull NodeJsInterpreter interpreter,
                                        @NotNull SemVer version,
                                        @NotNull List<VirtualFile> rootsToAssociateWith,
                                        @Nullable Runnable onDone) {
    // Must be called on the dispatch thread; the work itself runs in a cancellable task that
    // always stays in the background, with an indeterminate indicator.
    ApplicationManager.getApplication().assertIsDispatchThread();
    new Task.Backgroundable(myProject,
                            "Configuring Node.js Coding Assistance...",
                            true,
                            PerformInBackgroundOption.ALWAYS_BACKGROUND) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        indicator.setIndeterminate(true);
        configure(interpreter, version, rootsToAssociateWith, onDone);
      }
    }.queue();
  }

  /**
   * Acts only when a version is stored: the property is removed and library changes are committed
   * in a write action, while files on disk are left in place.
   */
  public void disable() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    String version = getConfiguredCoreLibraryVersionStr();
    if (StringUtil.isNotEmpty(version)) {
      ApplicationManager.getApplication().runWriteAction((Runnable)() -> {
        PropertiesComponent.getInstance(myProject).unsetValue(NODE_CORE_LIBRARY_CONFIGURED_VERSION);
        JSLibraryManager.getInstance(myProject).commitChanges();
      });
    }
  }
}
