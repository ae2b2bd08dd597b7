/*
 * Finds node_modules directories and package.json files under given directories and passes each
 * one to the matching consumer. On the event dispatch thread, requests go into a queue. A single
 * sequential pool task drains the queue and scans all pending directories inside one read action.
 * Each new request cancels the previous task if it has not started yet. In unit-test mode the scan
 * runs at once on the calling thread.
 */
package com.intellij.javascript.nodejs.library;

import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.FileIndex;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import com.intellij.util.concurrency.SequentialTaskExecutor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.jetbrains.annotations.NotNull;

public class NodeModulesDirectoryScanner {

  /**
   * The executor is static, so scans from every instance run one at a time on one background
   * thread.
   */
  private static final ExecutorService POOL = SequentialTaskExecutor.
    createSequentialApplicationPoolExecutor("Node_Modules Scanner");
  /**
   * Holds requested directories until a pool task drains them. Directories left by a cancelled
   * task are picked up by the next one.
   */
  private final BlockingQueue<VirtualFile> myQueue = new LinkedBlockingQueue<>();
  private final Project myProject;
  private final FileIndex myFileIndex;
  private Future<?> myFeature;

  public NodeModulesDirectoryScanner(@NotNull Project project, @NotNull ProjectFileIndex fileIndex) {
    myProject = project;
    myFileIndex = fileIndex;
  }

  public void findNodeModulesUnderDirectory(@NotNull VirtualFile dir,
                                            @NotNull Consumer<? super VirtualFile> nodeModulesDirConsumer,
                                            @NotNull Consumer<? super VirtualFile> packageJsonFileConsumer) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      findNodeModulesUnderDirectories(Collections.singleton(dir), nodeModulesDirConsumer, packageJsonFileConsumer);
    }
    else {
      myQueue.add(dir);
      // cancel(false) only keeps a task from starting and does not interrupt a running scan.
      // Because the next task drains the whole queue, no queued directory is lost.
      if (myFeature != null) {
        myFeature.cancel(false);
      }
      myFeature = POOL.submit(() -> ReadAction.run(() -> {
        Set<VirtualFile> dirs = ContainerUtil.newHashSet();
        // Draining into a set merges duplicate requests, so a directory queued twice is scanned
        // once.
        myQueue.drainTo(dirs);
        findNodeModulesUnderDirectories(dirs, nodeModulesDirConsumer, packageJsonFileConsumer);
      }));
    }
  }

  private void findNodeModulesUnderDirectories(@NotNull Set<? extends VirtualFile> dirs,
                                               @NotNull Consumer<? super VirtualFile> nodeModulesDirConsumer,
                                               @NotNull Consumer<? super VirtualFile> packageJsonFileConsumer) {
    // A project disposed while the task waited in the pool is not scanned.
    if (myProject.isDisposed())
      return;
    for (VirtualFile dir : dirs) {
      myFileIndex.iterateContentUnderDirectory(dir, descendant -> true, child -> {
        if (NodeModulesDirectoryManager.isNodeModulesDir(child)) {
          nodeModulesDirConsumer.consume(child);
          // Returning false stops the walk from entering the node_modules directory. The same
          // holds for a package.json match.
          return false;
        }
        if (PackageJsonUtil.isPackageJsonFile(child)) {
          packageJsonFileConsumer.consume(child);
          return false;
        }
        // Skips any child that is itself a requested directory, because it gets its own pass. For
        // dirs {a, a/b}, the pass over a stops at a/b, and the pass over a/b continues because the
        // child equals its own root.
        return dir.equals(child) || !dirs.contains(child);
      });
    }
  }
}
