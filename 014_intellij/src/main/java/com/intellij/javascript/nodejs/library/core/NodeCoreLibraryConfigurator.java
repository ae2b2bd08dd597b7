/*
 * Configures per-project Node.js core-library support. From the dispatch thread it queues a
 * background task that wipes and recreates a per-version directory under the JavaScript config
 * dir, downloads Node typings while fetching core module sources, and records the configured
 * version in project properties. It then refreshes the VFS and installs a sources snapshot in the
 * core library manager. A later project transaction commits library changes, associates roots and
 * runs the caller's callback, which also runs after an I/O or execution failure. disable clears
 * the recorded version and snapshot, and test helpers set the snapshot directly from given files.
 */
package com.intellij.javascript.nodejs.library.core;

import com.intellij.execution.ExecutionException;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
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

/**
 * Represents all actions needed to configure Node.js Coding Assistance.
 */

public final class NodeCoreLibraryConfigurator {
  static final Logger LOG = Logger.getInstance(NodeCoreLibraryConfigurator.class);
  /**
   * Project property key whose value is the raw version string; a non-empty value is what marks
   * the core library as configured.
   */
  private static final String NODE_CORE_LIBRARY_CONFIGURED_VERSION = "javascript.nodejs.core.library.configured.version";

  private final Project myProject;
  private final NodeCoreLibraryManager myCoreLibraryManager;
  /** nullable means not for tests */
  volatile List<VirtualFile> myTestCoreModuleFiles;

  public NodeCoreLibraryConfigurator(@NotNull Project project) {
    myProject = project;
    myCoreLibraryManager = NodeCoreLibraryManager.getInstance(project);
  }

  @NotNull
  public static NodeCoreLibraryConfigurator getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, NodeCoreLibraryConfigurator.class);
  }

  @Nullable
  public SemVer getConfiguredCoreLibraryVersion() {
    // Blank or whitespace-only values give null without parsing.
    String value = getConfiguredCoreLibraryVersionStr();
    if (!StringUtil.isEmptyOrSpaces(value)) {
      return SemVer.parseFromText(value);
    }
    return null;
  }

  @NotNull
  public static String getConfiguredCoreLibraryVersionStr(@NotNull Project project) {
    String value = PropertiesComponent.getInstance(project).getValue(NODE_CORE_LIBRARY_CONFIGURED_VERSION);
    // A missing key becomes an empty string, so callers can test with isEmpty instead of null
    // checks.
    return StringUtil.notNullize(value);
  }

  @NotNull
  public String getConfiguredCoreLibraryVersionStr() {
    return getConfiguredCoreLibraryVersionStr(myProject);
  }

  private void setCoreLibraryConfigured(@NotNull String version) {
    PropertiesComponent.getInstance(myProject).setValue(NODE_CORE_LIBRARY_CONFIGURED_VERSION, version, null);
  }

  /** Checks whether a command line configurator can be found for the given Node.js interpreter */
  public boolean isAvailable(@NotNull NodeJsInterpreter interpreter) {
    // Only the presence of a configurator matters; find throws ExecutionException when none
    // exists, and the found value is discarded.
    try {
      NodeCommandLineConfigurator.find(interpreter);
      return true;
    } catch (ExecutionException e) {
      return false;
    }
  }

  private void configure(@NotNull NodeJsInterpreter interpreter,
                         @NotNull SemVer version,
                         @NotNull List<VirtualFile> rootsToAssociateWith,
                         @Nullable Runnable onDone) {
    try {
      String versionStr = version.getRawVersion();
      // The version directory is deleted before its two subdirectories are recreated, so files
      // left by an earlier run for the same version cannot mix with the new ones.
      File nodeVersionDir = getNodeVersionDir(versionStr);
      FileUtil.delete(nodeVersionDir);
      File coreModulesSrcDir = getCoreModulesSrcDir(versionStr);
      FileUtil.createDirectory(coreModulesSrcDir);
      File typingsDir = getTypingsDir(versionStr);
      FileUtil.createDirectory(typingsDir);

      // When reached through configureAndAssociateWith this is the background task's indicator,
      // which the typings download receives.
      ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
      NodeTypingsDownloader downloader = new NodeTypingsDownloader(interpreter, getNpmPackage(interpreter), typingsDir);
      // The download is started first and returned as a future, so typings can arrive while core
      // sources are fetched synchronously on this thread.
      Future<Object> typingsInfoFuture = downloader.download(indicator);
      NodeCoreSourcesFetchSession session = new NodeCoreSourcesFetchSession(myProject, interpreter, coreModulesSrcDir);
      session.fetchSourcesSync();
      try {
        // Waits at most 60 seconds; a timeout or any download failure is only logged, and
        // configuration still counts as successful without typings.
        typingsInfoFuture.get(60, TimeUnit.SECONDS);
      } catch (Exception e) {
        LOG.warn("Cannot download @types/node", e);
      }
      // The version is stored before the VFS refresh, so the configured version can be reported
      // while the snapshot is not yet set.
      setCoreLibraryConfigured(versionStr);
      refresh(nodeVersionDir, () -> {
        ReadAction.run(() -> {
          // Runs after the refresh because getSnapshot looks the directory up in the VFS; if it is
          // still not found the snapshot set is null.
          NodeCoreSourcesSnapshot snapshot = getSnapshot(coreModulesSrcDir);
          myCoreLibraryManager.setSnapshot(snapshot);
        });
        scheduleLibrariesUpdate(true, rootsToAssociateWith, onDone);
      });
    }
    catch (IOException | ExecutionException e) {
      // Failure path: the balloon shows the exception message, or an empty string if it has none,
      // and the update with success false skips commit and association but still runs onDone.
      NotificationGroup group = new NotificationGroup("Node.js coding assistance", NotificationDisplayType.BALLOON, true);
      group.createNotification("Cannot enable Node.js coding assistance", StringUtil.notNullize(ExceptionUtil.getMessage(e)), NotificationType.ERROR, null).notify(myProject);
      LOG.warn("Cannot configure Node.js Core library", e);
      scheduleLibrariesUpdate(false, rootsToAssociateWith, onDone);
    }
  }

  @Nullable
  static NodeCoreSourcesSnapshot getSnapshot(@NotNull File coreModulesSrcDir) {
    // Looks up without refreshing, so a directory created on disk but unknown to the VFS yields
    // null.
    VirtualFile coreModulesSrcVirtualDir = LocalFileSystem.getInstance().findFileByIoFile(coreModulesSrcDir);
    if (coreModulesSrcVirtualDir != null) {
      return new NodeCoreSourcesSnapshot(coreModulesSrcVirtualDir);
    }
    return null;
  }

  @Nullable
  private NodePackage getNpmPackage(@NotNull NodeJsInterpreter interpreter) {
    // When the npm manager has no package for this interpreter, the "npm" package is resolved
    // against the interpreter instead; the result may still be null and is passed to the
    // downloader as is.
    NodePackage pkg = NpmManager.getInstance(myProject).getPackage(interpreter);
    if (pkg == null) {
      return NpmUtil.resolveRef(NodePackageRef.create("npm"), myProject, interpreter);
    }
    return pkg;
  }

  private static void refresh(@NotNull File nodeVersionDir, @NotNull Runnable finishRunnable) {
    // The refresh needs a write action; finishRunnable runs after that write action ends but
    // inside the same application transaction.
    TransactionGuard.submitTransaction(ApplicationManager.getApplication(), () -> {
      WriteAction.run(() -> {
        VirtualFile nodeVersionVirtualDir = VfsUtil.findFileByIoFile(nodeVersionDir, true);
        if (nodeVersionVirtualDir == null) {
          LOG.warn("Cannot find " + nodeVersionDir.getAbsolutePath() + ", refresh skipped");
        } else {
          LOG.debug("Refreshing " + nodeVersionVirtualDir.getPath());
          // Synchronous, recursive refresh that also reloads children, so the new core-modules and
          // node-typings contents are visible before the snapshot is built.
          VfsUtil.markDirtyAndRefresh(false, true, true, nodeVersionVirtualDir);
        }
      });
      finishRunnable.run();
    });
  }

  private void scheduleLibrariesUpdate(boolean success,
                                       @NotNull List<VirtualFile> rootsToAssociateWith,
                                       @Nullable Runnable onDone) {
    // Commit happens in its own write action; association runs outside it, and the roots change
    // with an empty runnable is fired only on success so the project picks up the committed
    // library.
    TransactionGuard.submitTransaction(myProject, () -> {
      WriteAction.run(() -> {
        if (success) {
          JSLibraryManager.getInstance(myProject).commitChanges();
        }
      });
      if (success) {
        associateWith(rootsToAssociateWith);
        WriteAction.run(() ->
          ProjectRootManagerEx.getInstanceEx(myProject).makeRootsChange(EmptyRunnable.getInstance(), false, true)
        );
      }
      if (onDone != null) {
        onDone.run();
      }
    });
  }

  private void associateWith(@NotNull List<VirtualFile> rootsToAssociateWith) {
    ScriptingLibraryMappings libraryMappings = JSLibraryMappings.getInstance(myProject);
    for (VirtualFile root : rootsToAssociateWith) {
      // A null root stands for the whole project, as passed by configureAndAssociateWithProject.
      libraryMappings.associate(root, "Node.js Core", true);
      LOG.info("Library 'Node.js Core' have been associated with " + (root == null ? "project" : root.getPath()));
    }
  }

  // Methods related to generated files storage

  @NotNull
  static File getNodeVersionDir(@NotNull String versionStr) {
    // For version "12.16.1" this gives <config JS dir>/nodejs/12.16.1, the parent of core-modules
    // and node-typings.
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

  // Methods for tests

  public void setCoreModulesForTests(VirtualFile @NotNull ... testCoreModuleFiles) {
    // An empty argument list clears the snapshot; otherwise only the first file's parent directory
    // is used, so the snapshot covers that directory.
    myTestCoreModuleFiles = Arrays.asList(testCoreModuleFiles);
    if (myTestCoreModuleFiles.isEmpty()) {
      myCoreLibraryManager.setSnapshot(null);
    } else {
      VirtualFile parentDir = Objects.requireNonNull(ContainerUtil.getFirstItem(myTestCoreModuleFiles)).getParent();
      myCoreLibraryManager.setSnapshot(new NodeCoreSourcesSnapshot(parentDir));
    }
    JSLibraryManager.getInstance(myProject).commitChanges();
  }

  public void removeAllCoreModulesForTests() {
    // Resets the field to null, which per its comment means not in test mode, and drops the
    // snapshot.
    myTestCoreModuleFiles = null;
    myCoreLibraryManager.setSnapshot(null);
    JSLibraryManager.getInstance(myProject).commitChanges();
  }

  // Methods to configure/disable NodeCoreLibraryConfigurator

  public void configureAndAssociateWithProject(@NotNull NodeJsInterpreter interpreter,
                                               @NotNull SemVer version,
                                               @Nullable Runnable onDone) {
    // A singleton list holding null makes associateWith bind the library to the whole project
    // rather than to specific roots.
    configureAndAssociateWith(interpreter, version, Collections.singletonList(null), onDone);
  }

  public void configureAndAssociateWith(@NotNull NodeJsInterpreter interpreter,
                                        @NotNull SemVer version,
                                        @NotNull List<VirtualFile> rootsToAssociateWith,
                                        @Nullable Runnable onDone) {
    // Must be called on the dispatch thread; the task is cancellable and always runs in the
    // background.
    ApplicationManager.getApplication().assertIsDispatchThread();
    new Task.Backgroundable(myProject, "Configuring Node.js Coding Assistance...", true, PerformInBackgroundOption.ALWAYS_BACKGROUND) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        // Indeterminate because configure reports no fractional progress.
        indicator.setIndeterminate(true);
        configure(interpreter, version, rootsToAssociateWith, onDone);
      }
    }.queue();
  }

  public void disable() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    String version = getConfiguredCoreLibraryVersionStr();
    // Does nothing when no version is recorded; otherwise the property, snapshot and library
    // commit change together in one write action, and generated files on disk are left in place.
    if (StringUtil.isNotEmpty(version)) {
      ApplicationManager.getApplication().runWriteAction(() -> {
        PropertiesComponent.getInstance(myProject).unsetValue(NODE_CORE_LIBRARY_CONFIGURED_VERSION);
        myCoreLibraryManager.setSnapshot(null);
        JSLibraryManager.getInstance(myProject).commitChanges();
      });

    }
  }
}
