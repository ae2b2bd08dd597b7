/*
 * Checks the project-level PackageJsonDependenciesExternalUpdateManager. Each
 * externalUpdateStarted call records a running update under a name, notifies the listeners and
 * returns a runnable that ends that one update. The running checks, by name or for any name, stay
 * true while at least one returned runnable has not yet run.
 */
package com.intellij.javascript.nodejs;

import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateListener;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Tracking of running external installs, through the project service the descriptor registers. */
class NodePackageJsonDependenciesExternalUpdateManagerTest {
  @Test
  void anExternalUpdateRunsUntilItsDoneRunnableFirstRunsAndListenersHearStartAndFinishOnce() {
    Project project = ProjectManager.getInstance().getDefaultProject();
    PackageJsonDependenciesExternalUpdateManager manager = PackageJsonDependenciesExternalUpdateManager.getInstance(project);
    List<String> events = new ArrayList<>();
    manager.addListener(new PackageJsonDependenciesExternalUpdateListener() {
      @Override
      public void externalUpdateStarted(VirtualFile packageJson) {
        events.add("started");
      }

      @Override
      public void externalUpdateFinished(VirtualFile packageJson) {
        events.add("finished");
      }
    });

    // Starting the same name twice gives two separate runnables, and each must run before the name
    // counts as finished.
    Runnable first = manager.externalUpdateStarted(null, "nodefew-install");
    Runnable second = manager.externalUpdateStarted(null, "nodefew-install");
    // The check without a name reports whether any update at all is running.
    assertTrue(manager.isExternalUpdateRunning());
    assertTrue(manager.isExternalUpdateRunning("nodefew-install"));
    // Only names that were actually started report as running.
    assertFalse(manager.isExternalUpdateRunning("nodefew-other"));

    first.run();
    first.run(); // a second run of the same runnable changes nothing
    // the same name started twice stays running until both runs finish
    assertTrue(manager.isExternalUpdateRunning("nodefew-install"));
    assertTrue(manager.isExternalUpdateRunning());

    second.run();
    assertFalse(manager.isExternalUpdateRunning("nodefew-install"));
    assertFalse(manager.isExternalUpdateRunning());
    // Listeners hear one start per call and one finish per runnable; the repeated run of the first
    // runnable adds no event.
    assertEquals(List.of("started", "started", "finished", "finished"), events);
  }
}
