/*
 * Tracks package.json dependency updates that run outside this code and tells registered listeners
 * when each one starts and finishes. Callers count as running from externalUpdateStarted until
 * they run the Runnable it returns. If that Runnable is never run, a pooled-thread alarm runs it
 * after five minutes. A compare-and-set flag lets the finish bookkeeping happen once per update,
 * so the counter and the multiset of task names stay balanced. One instance per project is
 * obtained through getInstance.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.google.common.collect.ConcurrentHashMultiset;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Alarm;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageJsonDependenciesExternalUpdateManager {

  private final Project myProject;
  private final AtomicInteger myRunningExternalUpdateCount = new AtomicInteger(0);
  /**
   * A multiset, so two running updates with the same name both have to finish before that name
   * stops being reported; each finish removes one occurrence.
   */
  private final ConcurrentHashMultiset<String> myRunningNamedExternalUpdates = ConcurrentHashMultiset.create();
  /**
   * Copy-on-write, so a listener can be added while a notification loop is iterating.
   */
  private final List<PackageJsonDependenciesExternalUpdateListener> myListeners = ContainerUtil.createLockFreeCopyOnWriteList();

  public PackageJsonDependenciesExternalUpdateManager(@NotNull Project project) {
    myProject = project;
  }

  public void addListener(@NotNull PackageJsonDependenciesExternalUpdateListener listener) {
    myListeners.add(listener);
  }

  @NotNull
  public static PackageJsonDependenciesExternalUpdateManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PackageJsonDependenciesExternalUpdateManager.class);
  }

  @NotNull
  public Runnable externalUpdateStarted(@Nullable VirtualFile packageJson, @Nullable String taskName) {
    // State is updated before listeners are notified, so a listener that queries
    // isExternalUpdateRunning already sees this update.
    myRunningExternalUpdateCount.incrementAndGet();
    if (taskName != null) {
      myRunningNamedExternalUpdates.add(taskName);
    }
    fireOnExternalUpdateStarted(packageJson);
    // The alarm has the project as its parent, so it is also disposed with the project.
    Alarm alarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, myProject);
    AtomicBoolean done = new AtomicBoolean(false);
    Runnable doneRunnable = () -> {
      // Whichever runs first, the caller or the timeout, does the bookkeeping, and any later call
      // does nothing.
      boolean changed = done.compareAndSet(false, true);
      if (changed) {
        myRunningExternalUpdateCount.decrementAndGet();
        if (taskName != null) {
          myRunningNamedExternalUpdates.remove(taskName);
        }
        // Disposing the alarm cancels the pending timeout once the caller has finished first.
        Disposer.dispose(alarm);
        fireOnExternalUpdateFinished(packageJson);
      }
    };
    // Five minutes is 300000 ms.
    alarm.addRequest(doneRunnable, TimeUnit.MINUTES.toMillis(5));
    return doneRunnable;
  }

  private void fireOnExternalUpdateStarted(@Nullable VirtualFile packageJson) {
    for (PackageJsonDependenciesExternalUpdateListener listener : myListeners) {
      listener.externalUpdateStarted(packageJson);
    }
  }

  private void fireOnExternalUpdateFinished(@Nullable VirtualFile packageJson) {
    for (PackageJsonDependenciesExternalUpdateListener listener : myListeners) {
      listener.externalUpdateFinished(packageJson);
    }
  }

  public boolean isExternalUpdateRunning() {
    return myRunningExternalUpdateCount.get() > 0;
  }

  public boolean isExternalUpdateRunning(@NotNull String taskName) {
    return myRunningNamedExternalUpdates.contains(taskName);
  }
}
