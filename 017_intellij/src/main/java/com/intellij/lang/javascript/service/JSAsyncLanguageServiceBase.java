/*
 * Keeps one language service executor per instance, created lazily and watched by a checker that
 * reschedules itself on a pooled-thread alarm. The first call to initialize, or the first executor
 * creation, runs initializeOnce once; that records usage, starts the checker and sets up the tool
 * window. getProcess returns the cached executor or builds one inside a read action and the shared
 * lock, taken in that order. A shared fail count and the can-start flag decide whether the checker
 * retries and how long it waits. Termination clears the executor under the lock and disposes it on
 * a pooled thread, or inline in unit tests.
 */
package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AtomicNullableLazyValue;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.Alarm;
import com.intellij.util.ThreeState;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSAsyncLanguageServiceBase implements Disposable {
  public static final String CONSOLE_ID = "Console";
  private static final long ALIVE_CHECK_TIMEOUT = TimeUnit.SECONDS.toMillis(10);
  private static final int ALIVE_CHECK_COUNT_BEFORE_LONG_WAITING = 5;

  @NotNull
  public final Project myProject;
  @Nullable
  protected final JSLanguageServiceToolWindowManager myToolWindowManager;
  /**
   * Counts failed health checks. It rises when an executor turns invalid or when the checker finds
   * starting refused, and is cleared when an executor reports STARTED or by resetState. It gates
   * checkCanUseService and sets the checker's delay.
   */
  protected final AtomicLong myFailCount = new AtomicLong();

  @NotNull
  protected final Alarm myCheckAliveAlarm;

  @NotNull
  private volatile ThreeState myCanStartProcess = ThreeState.UNSURE;

  @Nullable
  protected volatile JSLanguageServiceExecutor myService;
  @NotNull
  private final Object myLock = new Object();

  @NotNull
  private final AtomicNullableLazyValue<Void> myInitialization = new AtomicNullableLazyValue<Void>() {
    @Override
    protected Void compute() {
      initializeOnce();
      return null;
    }
  };

  @Nullable
  protected final JSLanguageServiceQueue.ProcessConnector myProcessConnector;

  public JSAsyncLanguageServiceBase(@NotNull Project project) {
    this(project, CONSOLE_ID);
  }

  public JSAsyncLanguageServiceBase(@NotNull Project project, @NotNull String consoleId) {
    myProject = project;

    myToolWindowManager = createToolWindow(project);
    myCheckAliveAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
    // The connector exists only alongside a tool window manager, so its one use is null-checked.
    myProcessConnector = myToolWindowManager != null ? new JSLanguageServiceProcessConnector(consoleId, myToolWindowManager) : null;
  }

  @NotNull
  public ThreeState getCanStartProcessState() {
    return myCanStartProcess;
  }

  public void setCanStartProcessState(@NotNull ThreeState canStartProcess) {
    myCanStartProcess = canStartProcess;
  }

  @NotNull
  protected JSLanguageServiceQueue.ServiceInfoReporter createDefaultReporter() {
    if (myToolWindowManager != null) {
      final JSLanguageServiceToolWindowInfoReporter reporter = new JSLanguageServiceToolWindowInfoReporter(
        myProject,
        getProcessName(),
        myToolWindowManager,
        false
      );
      return reporter;
    }
    else {
      final JSLanguageServiceQueue.ServiceInfoReporter reporter = new JSLanguageServiceQueue.ServiceInfoReporter() {
        @NotNull
        @Override
        public String getServiceName() {
          return getProcessName();
        }

        @Override
        public void logError(@NotNull final String errorMessage) {
          JSLanguageServiceQueue.DEFAULT_REPORTER.logError(errorMessage);
        }

        @Override
        public void setProcess(@Nullable String str) {
          JSLanguageServiceQueue.DEFAULT_REPORTER.setProcess(str);
        }

        @Override
        public void logCurrentErrors(@NotNull List<JSAnnotationError> errors) {
          JSLanguageServiceQueue.DEFAULT_REPORTER.logCurrentErrors(errors);
        }
      };
      return reporter;
    }
  }

  protected long getAliveCheckTimeout() {
    return ALIVE_CHECK_TIMEOUT;
  }

  protected long getAliveCheckLongTimeout() {
    // Ten times the normal delay; with the defaults, 10 000 ms becomes 100 000 ms.
    return getAliveCheckTimeout() * 10;
  }

  protected int getAliveCheckCount() {
    return ALIVE_CHECK_COUNT_BEFORE_LONG_WAITING;
  }

  protected void initializeOnce() {
    JSLanguageServiceQueue.LOGGER.trace("Run initialize once");
    JSLanguageServiceUsagesCollector.triggerServiceUsed(myProject, getClass());
    createAliveChecker().run();
    initToolWindow();
  }

  public final void initialize() {
    // Takes the read action before myLock, the same order getProcess uses.
    ReadAction.run(() -> {
      synchronized (myLock) {
        myInitialization.getValue();
      }
    });
  }

  @NotNull
  protected final Runnable createAliveChecker() {
    // An anonymous class rather than a lambda, so that this names the Runnable itself, which
    // checkAlive hands back to the alarm to reschedule the same checker.
    final Runnable checker = new Runnable() {
      @Override
      public void run() {
        checkAlive(this);
      }
    };

    return checker;
  }

  @NotNull
  protected String getProcessName() {
    return "Language";
  }

  @Nullable
  protected abstract JSLanguageServiceExecutor createLanguageServiceQueue();

  protected final void checkAlive(@NotNull Runnable self) {
    // Ends the cycle once the alarm or project is disposed; the test repeats before rescheduling
    // because disposal may happen while this body runs.
    if (myCheckAliveAlarm.isDisposed() || myProject.isDisposed()) return;
    JSLanguageServiceQueue.LOGGER.trace("Check alive is called");
    final JSLanguageServiceExecutor serviceQueue = myService;
    // myService is read once without the lock for a cheap null test, then re-read under myLock
    // because another thread may have cleared or replaced it meanwhile.
    if (serviceQueue != null) {
      synchronized (myLock) {
        final JSLanguageServiceExecutor service = myService;
        if (service != null && !checkServiceQueueAliveUnderLock(service)) {
          // Termination is deferred with invokeLater instead of running inside this synchronized
          // block; it takes myLock again when it runs.
          ApplicationManager.getApplication().invokeLater(() -> {
            JSLanguageServiceQueue.LOGGER.trace("Dispose by alive checker");
            terminateStartedProcessImpl(false, false);
          });
        }
      }
    }
    else if (!checkCanUseService()) {
      if (myCanStartProcess == ThreeState.NO) {
        myFailCount.incrementAndGet();
      }
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        JSLanguageServiceQueue.LOGGER.trace("Initialize by alive checker");
        initializeServiceQueue();
      });
    }

    if (myCheckAliveAlarm.isDisposed() || myProject.isDisposed()) return;
    long timeout = getAliveCheckTimeout();
    // Backs off once failures exceed the check count. With the defaults, a sixth failure makes the
    // count 6 > 5, so the next check waits 100 000 ms instead of 10 000 ms.
    if (myFailCount.get() > getAliveCheckCount()) {
      timeout = getAliveCheckLongTimeout();
    }
    myCheckAliveAlarm.addRequest(self, timeout);
  }

  /**
   * An invalid executor returns false and adds a failure. A valid one in STARTED clears the count,
   * and a valid one in any other state leaves it unchanged.
   */
  protected boolean checkServiceQueueAliveUnderLock(@NotNull JSLanguageServiceExecutor serviceQueue) {
    JSLanguageServiceQueue.LOGGER.trace("Check alive process queue " + serviceQueue.hashCode());
    final JSLanguageServiceExecutor.State state = serviceQueue.getState();
    if (!serviceQueue.isValid()) {
      myFailCount.incrementAndGet();
      return false;
    }
    if (state == JSLanguageServiceExecutor.State.STARTED) {
      myFailCount.set(0);
    }
    return true;
  }

  protected abstract boolean needInitToolWindow();

  @Nullable
  protected JSLanguageServiceToolWindowManager createToolWindow(Project project) {
    return null;
  }

  @Nullable
  protected JSLanguageServiceExecutor getProcess() {
    // Lock-free fast path; the volatile read sees any executor stored by computeProcessUnderLocks
    // or setLanguageService.
    final JSLanguageServiceExecutor toReturn = myService;
    if (toReturn != null) return toReturn;

    return ReadAction.compute(() -> {
      synchronized (myLock) {
        return computeProcessUnderLocks();
      }
    });
  }

  @Nullable
  protected final JSLanguageServiceExecutor computeProcessUnderLocks() {
    // Callers must hold a read action and myLock. Initialization is forced before the executor is
    // built, and a null from createLanguageServiceQueue is stored as well, so the next call tries
    // again.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    JSLanguageServiceQueue.LOGGER.trace("Run compute process under locks");
    JSLanguageServiceExecutor service = myService;
    if (service == null) {
      // A disposed project yields null without initializing or creating anything.
      if (myProject.isDisposed()) return null;
      myInitialization.getValue();
      service = createLanguageServiceQueue();
      myService = service;
    }
    return service;
  }

  protected final void initializeServiceQueue() {
    getProcess();
  }

  protected JSLanguageServiceExecutor getLSProcess() {
    return myService;
  }

  public final void setLanguageService(@Nullable JSLanguageServiceExecutor service) {
    synchronized (myLock) {
      myService = service;
    }
  }

  public final void terminateStartedProcess(boolean recreateToolWindow) {
    terminateStartedProcess(recreateToolWindow, false);
  }

  public final void terminateStartedProcess(boolean recreateToolWindow, boolean closeAssociatedConsoleView) {
    // Counters are cleared first, so the checker is not held back by earlier failures when it runs
    // again.
    resetState();
    terminateStartedProcessImpl(recreateToolWindow, closeAssociatedConsoleView);
  }

  protected void initToolWindow() {
    if (myToolWindowManager == null || myProject.isDisposed() || !myProject.isOpen() || ApplicationManager.getApplication().isUnitTestMode()) return;
    myToolWindowManager.lazyInit(el -> needInitToolWindow());
  }

  private void terminateStartedProcessImpl(boolean recreateToolWindow, boolean closeAssociatedConsoleView) {
    synchronized (myLock) {
      final JSLanguageServiceToolWindowManager manager = myToolWindowManager;

      if (myProcessConnector != null) {
        myProcessConnector.disconnectFromProcessHandler(closeAssociatedConsoleView);

        // The STARTED test has to run before disposeQueue clears myService, so the errors panel is
        // cleaned only for an executor that had actually started.
        final JSLanguageServiceExecutor service = myService;
        if (manager != null && service != null && service.getState() == JSLanguageServiceExecutor.State.STARTED) {
          manager.cleanErrorsPanel();
        }
      }

      if (manager != null) {
        if (recreateToolWindow) {
          manager.resetToolWindow();
        }
        else {
          manager.partiallyResetToolWindow();
        }
      }
      // After disposal, initToolWindow runs again while myService stays null until getProcess
      // builds a new executor.
      disposeQueue();
      initToolWindow();
    }
  }

  protected Runnable getDisposeQueueRunnableUnderLock(@NotNull final JSLanguageServiceExecutor serviceToDispose) {
    return () -> {
      disposeQueueImpl(serviceToDispose);
    };
  }

  protected final void disposeQueue() {
    synchronized (myLock) {
      final JSLanguageServiceExecutor service = myService;
      if (service != null) {
        JSLanguageServiceQueue.LOGGER.trace("Dispose queue by direct dispose call " + service.hashCode());
        // myService is cleared and the flag reset under the lock before disposal begins, so a
        // concurrent getProcess builds a fresh executor instead of returning the one being
        // disposed.
        myService = null;
        myCanStartProcess = ThreeState.UNSURE;

        final Runnable disposeAction = getDisposeQueueRunnableUnderLock(service);
        // Unit tests dispose inline; elsewhere disposal goes to a pooled thread so the caller does
        // not wait for it.
        if (ApplicationManager.getApplication().isUnitTestMode()) {
          disposeAction.run();
        }
        else {
          ApplicationManager.getApplication().executeOnPooledThread(disposeAction);
        }
      }
    }
  }

  protected void disposeQueueImpl(@NotNull final JSLanguageServiceExecutor service) {
    // Java monitors are reentrant, so the inline unit-test path, already inside myLock, does not
    // block here.
    synchronized (myLock) {
      Disposer.dispose(service);
    }
  }

  public boolean checkCanUseService() {
    // Usable while starting is not refused and fewer than getAliveCheckCount failures are counted;
    // with the defaults, a count of 5 already blocks use.
    return myCanStartProcess != ThreeState.NO && myFailCount.get() < getAliveCheckCount();
  }

  protected void resetState() {
    myFailCount.set(0);
    myCanStartProcess = ThreeState.UNSURE;
  }

  @Override
  public void dispose() {
    // Disposes the current executor without taking myLock; the alarm was given this instance as
    // its parent disposable when it was created.
    final JSLanguageServiceExecutor queue = myService;
    if (queue != null) {
      Disposer.dispose(queue);
    }
  }
}
