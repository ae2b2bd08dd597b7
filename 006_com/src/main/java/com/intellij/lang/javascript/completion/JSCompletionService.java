/*
 * Runs a project's completion background tasks on a bounded pool, caches desaturated copies of
 * icons, and cancels queued tasks when the active lookup closes. Callers submit work with
 * submitBackgroundActivity, then call awaitWithTimeout to wait up to TIMEOUT milliseconds for all
 * of it. The same executor is cleared by both the lookup listener and dispose, and dispose also
 * shuts it down and empties the icon cache.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.concurrency.JobSchedulerImpl;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.ui.DeferredIcon;
import com.intellij.ui.icons.CompositeIcon;
import com.intellij.util.IconUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.concurrency.BoundedTaskExecutor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSCompletionService implements Disposable {

  private final static int MAX_THREADS = JobSchedulerImpl.getJobPoolParallelism();
  /**
   * Waits last 10000 ms in unit-test mode and 100 ms otherwise.
   */
  private final static int TIMEOUT = ApplicationManager.getApplication().isUnitTestMode() ? 10000 : 100;

  private final ExecutorService executor;
  private final Map<Icon, Icon> myPartialIcons;

  public JSCompletionService(final @NotNull Project project) {
    // cancelAll and awaitWithTimeout cast this executor to BoundedTaskExecutor.
    executor = AppExecutorUtil.createBoundedApplicationPoolExecutor("JS Completion Service", MAX_THREADS);
    myPartialIcons = ContainerUtil.createConcurrentSoftMap();
    final LookupManager lookupManager = LookupManager.getInstance(project);
    // cancel pending background work once the active lookup is closed
    lookupManager.addPropertyChangeListener(ev -> {
      if ("activeLookup".equals(ev.getPropertyName())) {
        // Only the change from an open lookup to none cancels work; opening or replacing a lookup
        // does not.
        if (ev.getOldValue() != null && ev.getNewValue() == null) {
          cancelAll();
        }
      }
    }, this);
  }

  private void cancelAll() {
    ((BoundedTaskExecutor)executor).clearAndCancelAll();
  }

  @Override
  public void dispose() {
    cancelAll();
    if (!executor.isShutdown()) {
      executor.shutdownNow();
    }
    myPartialIcons.clear();
  }

  public static JSCompletionService getInstance(final @NotNull Project project) {
    return ServiceManager.getService(project, JSCompletionService.class);
  }

  void submitBackgroundActivity(Runnable task) {
    executor.execute(task);
  }

  @Nullable
  Icon getPartialIcon(@Nullable Icon icon) {
    // Deferred icons are evaluated first, so the cache is keyed by the resolved icon.
    if (icon instanceof DeferredIcon) {
      icon = ((DeferredIcon)icon).evaluate();
    }
    Icon partialIcon = myPartialIcons.get(icon);
    // A null icon yields null, and nothing is desaturated.
    if (partialIcon == null && icon != null) {
      partialIcon = IconUtil.desaturate(icon);
      // Composite and still-deferred icons are desaturated on every call and never cached.
      if (!(icon instanceof CompositeIcon) && !(icon instanceof DeferredIcon)) {
        myPartialIcons.put(icon, partialIcon);
      }
    }
    return partialIcon;
  }

  boolean awaitWithTimeout() {
    try {
      ((BoundedTaskExecutor)executor).waitAllTasksExecuted(TIMEOUT, TimeUnit.MILLISECONDS);
      // Reached only when every queued task finished within TIMEOUT; a timeout returns false, and
      // other failures are rethrown unchecked.
      return true;
    }
    catch (ExecutionException | InterruptedException e) {
      throw new RuntimeException(e);
    }
    catch (TimeoutException e) {
      return false;
    }
  }
}
