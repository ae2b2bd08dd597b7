/*
 * Sets up the Node.js core library for a project in a background task. It deletes and recreates a
 * per-version folder under the JavaScript config directory. It downloads @types/node typings into
 * one subfolder while core module sources are fetched into another, then stores the version in
 * project properties. Transactions then refresh that folder in the virtual file system, remove old
 * libraries, commit library changes, associate the library with the given roots, fire a roots
 * change and run onDone. The stored version string is the shared state: disable clears it and
 * getConfiguredCoreLibraryVersion parses it.
 */
package com.intellij.javascript.nodejs.library.core;

import com.intellij.execution.ExecutionException;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.application.ApplicationManager;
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
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeCoreLibraryConfigurator {

  static final Logger LOG = Logger.getInstance(NodeCoreLibraryConfigurator.class);

  /**
   * Property key that holds the raw version string of the last configure that got through the
   * source fetch; an absent or empty value means not configured.
   */
  private static final String NODE_CORE_LIBRARY_CONFIGURED_VERSION = "javascript.nodejs.core.library.configured.version";

  private final Project myProject;
  private final NodeCoreLibraryManager myCoreLibraryManager;
  /**
   * Volatile so that a list set or cleared by the test hooks is seen by reads on other threads.
   */
  volatile List<VirtualFile> myTestCoreModuleFiles;

  public NodeCoreLibraryConfigurator(@NotNull Project project, @NotNull NodeCoreLibraryManager coreLibraryManager) {
    myProject = project;
    myCoreLibraryManager = coreLibraryManager;
  }

  @NotNull
  public static NodeCoreLibraryConfigurator getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, NodeCoreLibraryConfigurator.class);
  }

  /**
   * Returns null when no version is stored or it is only whitespace; otherwise returns whatever
   * SemVer.parseFromText makes of the stored text.
   */
  @Nullable
  public SemVer getConfiguredCoreLibraryVersion() {
    String value = getConfiguredCoreLibraryVersionStr();
    if (StringUtil.isEmptyOrSpaces(value)) {
      return null;
    }
    return SemVer.parseFromText(value);
  }

  @NotNull
  String getConfiguredCoreLibraryVersionStr() {
    String value = PropertiesComponent.getInstance(myProject).getValue(NODE_CORE_LIBRARY_CONFIGURED_VERSION);
    return StringUtil.notNullize(value);
  }

  private void setCoreLibraryConfigured(@NotNull String version) {
    PropertiesComponent.getInstance(myProject).setValue(NODE_CORE_LIBRARY_CONFIGURED_VERSION, version, null);
  }

  @NotNull
  public NodeCoreLibraryManager getCoreLibraryManager() {
    return myCoreLibraryManager;
  }

  /**
   * Runs on the background task's thread. If either step throws IOException or ExecutionException,
   * the version is not stored, but scheduleLibrariesUpdate still runs with success false, so
   * onDone is called either way.
   */
  private void configure(@NotNull NodeJsInterpreter interpreter, @NotNull SemVer version,
                         @NotNull List<VirtualFile> rootsToAssociateWith, @Nullable Runnable onDone) {
    try {
      String versionStr = version.getRawVersion();
      File nodeVersionDir = getNodeVersionDir(versionStr);
      // Deletes the whole version folder first so no files from an earlier run of the same version
      // remain.
      FileUtil.delete(nodeVersionDir);

      File coreModulesSrcDir = getCoreModulesSrcDir(versionStr);
      FileUtil.createDirectory(coreModulesSrcDir);

      File typingsDir = getTypingsDir(versionStr);
      FileUtil.createDirectory(typingsDir);

      ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();

      NodeTypingsDownloader downloader = new NodeTypingsDownloader(interpreter, version, NpmManager.getInstance(myProject).getPackage(),
                                                                   typingsDir);
      // The typings download starts before the synchronous source fetch, so the two overlap.
      Future<NodeTypingsInfo> typingsInfoFuture = downloader.download(indicator);

      NodeCoreSourcesFetchSession session = new NodeCoreSourcesFetchSession(myProject, interpreter, coreModulesSrcDir);
      session.fetchSourcesSync();

      try {
        // Waits at most 60 seconds. A timeout or download failure is only logged, and the version
        // is still marked as configured.
        typingsInfoFuture.get(60, TimeUnit.SECONDS);
      }
      catch (Exception e) {
        LOG.warn("Cannot download @types/node", e);
      }

      setCoreLibraryConfigured(versionStr);
      // The folder is refreshed before the library update, so the virtual file system already
      // holds the new files when libraries are rebuilt.
      refresh(nodeVersionDir, () -> scheduleLibrariesUpdate(true, rootsToAssociateWith, onDone));
    }
    catch (IOException | ExecutionException e) {
      LOG.warn("Cannot configure Node.js Core library", e);
      scheduleLibrariesUpdate(false, rootsToAssociateWith, onDone);
    }
  }

  /**
   * Both steps run in one transaction on the application. The lookup and refresh run inside a
   * write action. finishRunnable runs after it even when the folder cannot be found.
   */
  private static void refresh(@NotNull File nodeVersionDir, @NotNull Runnable finishRunnable) {
    TransactionGuard.submitTransaction(ApplicationManager.getApplication(), () -> {
      WriteAction.run(() -> {
        VirtualFile nodeVersionVirtualDir = VfsUtil.findFileByIoFile(nodeVersionDir, true);
        if (nodeVersionVirtualDir == null) {
          LOG.warn("Cannot find " + nodeVersionDir.getAbsolutePath() + ", refresh skipped");
        }
        else {
          LOG.debug("Refreshing " + nodeVersionVirtualDir.getPath());
          // A synchronous, recursive refresh that reloads children, so all fetched files become
          // visible.
          VfsUtil.markDirtyAndRefresh(false, true, true, nodeVersionVirtualDir);
        }
      });
      finishRunnable.run();
    });
  }

  /**
   * Library changes are committed on success, or when removing old libraries changed something.
   * Association and the roots change happen only on success, while onDone runs in both cases.
   */
  private void scheduleLibrariesUpdate(boolean success, @NotNull List<VirtualFile> rootsToAssociateWith, @Nullable Runnable onDone) {
    TransactionGuard.submitTransaction(myProject, () -> {
      WriteAction.run(() -> {
        boolean changed = NodeCoreLibraryUtil.removeOldLibraries(myProject);

        if (success || changed) {
          JSLibraryManager.getInstance(myProject).commitChanges();
        }
      });
      if (success) {
        associateWith(rootsToAssociateWith);
        WriteAction.run(() -> {
          ProjectRootManagerEx rootManagerEx = ProjectRootManagerEx.getInstanceEx(myProject);
          // Fires a roots change with an empty action, so code that tracks project roots reacts to
          // the new library.
          rootManagerEx.makeRootsChange(EmptyRunnable.getInstance(), false, true);
        });
      }
      if (onDone != null) {
        onDone.run();
      }
    });
  }

  /**
   * A null root stands for the whole project, as passed by configureAndAssociateWithProject and
   * logged as "project".
   */
  private void associateWith(@NotNull List<VirtualFile> rootsToAssociateWith) {
    ScriptingLibraryMappings libraryMappings = JSLibraryMappings.getInstance(myProject);
    for (VirtualFile root : rootsToAssociateWith) {
      libraryMappings.associate(root, "Node.js Core", true);
      LOG.info("Library 'Node.js Core' have been associated" +
               " with " + (root == null ? "project" : root.getPath()));
    }
  }

  @NotNull
  static File getNodeVersionDir(@NotNull String versionStr) {
    // For example, version "8.9.4" gives <JavaScript config dir>/nodejs/8.9.4, with core-modules
    // and node-typings below it.
    return new File(JSUtils.getConfigJavaScriptDirPath() + File.separatorChar + "nodejs" + File.separatorChar + versionStr);
  }

  @NotNull
  static File getCoreModulesSrcDir(@NotNull String versionStr) {
    return new File(getNodeVersionDir(versionStr), "core-modules");
  }

  @NotNull
  static File getTypingsDir(@NotNull String versionStr) {
    return new File(getNodeVersionDir(versionStr), "node-typings");
  }


  /**
   * Committing makes the library manager rebuild with the replacement file list.
   */
  public void setCoreModulesForTests(@NotNull VirtualFile... testCoreModuleFiles) {
    myTestCoreModuleFiles = Arrays.asList(testCoreModuleFiles);
    JSLibraryManager.getInstance(myProject).commitChanges();
  }

  public void removeAllCoreModulesForTests() {
    myTestCoreModuleFiles = null;
    JSLibraryManager.getInstance(myProject).commitChanges();
  }

  public void configureAndAssociateWithProject(@NotNull NodeJsInterpreter interpreter, @NotNull SemVer version,
                                               @Nullable Runnable onDone) {
    // A single null entry means the library is associated with the project as a whole.
    configureAndAssociateWith(interpreter, version, Collections.singletonList(null), onDone);
  }

  public void configureAndAssociateWith(@NotNull NodeJsInterpreter interpreter, @NotNull SemVer version,
                                        @NotNull List<VirtualFile> rootsToAssociateWith, @Nullable Runnable onDone) {
    // Must be called on the event dispatch thread. The slow work is queued as a cancellable
    // background task.
    ApplicationManager.getApplication().assertIsDispatchThread();

    new Task.Backgroundable(myProject, "Configuring Node.js Coding Assistance...", true,
                            PerformInBackgroundOption.ALWAYS_BACKGROUND) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        // Indeterminate, because configure reports no fraction of progress.
        indicator.setIndeterminate(true);
        configure(interpreter, version, rootsToAssociateWith, onDone);
      }
    }.queue();
  }

  /**
   * Runs on the event dispatch thread. It clears the stored version and commits library changes in
   * one write action, and does nothing when no version is stored. Files on disk are left in place.
   */
  public void disable() {
    ApplicationManager.getApplication().assertIsDispatchThread();

    String version = getConfiguredCoreLibraryVersionStr();
    if (StringUtil.isNotEmpty(version)) {
      ApplicationManager.getApplication().runWriteAction(() -> {
        PropertiesComponent.getInstance(myProject).unsetValue(NODE_CORE_LIBRARY_CONFIGURED_VERSION);
        JSLibraryManager.getInstance(myProject).commitChanges();
      });
    }
  }
}
