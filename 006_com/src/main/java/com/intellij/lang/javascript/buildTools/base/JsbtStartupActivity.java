/*
 * When a project opens, decides for each registered build tool service whether its tool window can
 * be shown. This step is skipped in unit-test mode. If the service's file manager already has
 * buildfiles, the tool window is made available at once. Otherwise, if detection has not been
 * done, the service is queued for detection. Detection follows a fixed chain: a non-modal
 * dispatch-thread callback, then an asynchronous refresh of the local file system roots, then a
 * pooled thread running a read action that scans content roots, then back to the dispatch thread
 * to register results.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.openapi.vfs.newvfs.RefreshQueue;
import com.intellij.util.SmartList;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class JsbtStartupActivity implements StartupActivity.DumbAware {
  private static final Logger LOG = Logger.getInstance(JsbtStartupActivity.class);

  @Override
  public void runActivity(@NotNull Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return;
    }
    List<JsbtService> servicesForDetection = new SmartList<>();
    for (JsbtService service : JsbtService.EP_NAME.getExtensions()) {
      JsbtFileManager fileManager = service.getFileManager(project);
      if (fileManager.hasBuildfiles()) {
        setAvailable(project, service, Collections.<VirtualFile>emptyList());
      }
      else if (!fileManager.isDetectionDone()) {
        // The flag is set before detection runs. While it stays set, later startups do not queue
        // this service again, even if this run finds nothing or the project closes first.
        fileManager.setDetectionDone();
        servicesForDetection.add(service);
        LOG.info("Detecting buildfiles for " + fileManager.getClass().getName());
      }
    }
    if (!servicesForDetection.isEmpty()) {
      scheduleDetection(project, servicesForDetection);
    }
  }

  private static void scheduleDetection(@NotNull final Project project, @NotNull final List<JsbtService> servicesForDetection) {
    // Runs only in a non-modal state and is dropped if the project is disposed first. Scanning
    // starts only after the recursive refresh completes, so it sees current files.
    ApplicationManager.getApplication().invokeLater(() -> {
      RefreshQueue.getInstance().refresh(true, true, () -> {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
          doDetect(project, servicesForDetection);
        });
      }, ManagingFS.getInstance().getRoots(LocalFileSystem.getInstance()));
    }, ModalityState.NON_MODAL, project.getDisposed());
  }

  private static void doDetect(@NotNull final Project project, @NotNull final List<JsbtService> servicesForDetection) {
    ApplicationManager.getApplication().runReadAction(() -> {
      // The project may have been disposed between scheduling and this pooled-thread run.
      if (project.isDisposed()) {
        return;
      }
      for (JsbtService service : servicesForDetection) {
        // Scans only web modules and skips ignored directories (true, true).
        List<VirtualFile> buildfiles = service.detectAllBuildfilesInContentRoots(project, true, true);
        LOG.info("Found " + buildfiles + " for " + service.getClass().getName());

        // The tool window is made available only when at least one buildfile was found and a
        // Node.js interpreter is available. Otherwise nothing is added.
        if (!buildfiles.isEmpty() && NodeJsInterpreterManager.getInstance(project).isInterpreterAvailable()) {
          setAvailable(project, service, buildfiles);
        }
      }
    });
  }

  /**
   * Adds the buildfiles and marks the tool window available on the dispatch thread, which
   * getToolWindowManager requires. The call expires if the project is disposed. An empty list only
   * marks availability, as in the case where buildfiles were already known.
   */
  private static void setAvailable(@NotNull final Project project,
                                   @NotNull final JsbtService service,
                                   @NotNull final List<VirtualFile> buildfilesToAdd) {
    ApplicationManager.getApplication().invokeLater(() -> {
      for (VirtualFile buildfile : buildfilesToAdd) {
        service.getFileManager(project).addBuildfile(buildfile);
      }

      service.getToolWindowManager(project).setAvailable();
    }, project.getDisposed());
  }
}
