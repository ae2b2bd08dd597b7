/*
 * Runs an external JavaScript language service process behind a single-thread executor and tracks
 * its lifecycle in a volatile state that moves from STARTING to STARTED, or to ERROR_OR_TIMEOUT or
 * DISPOSED. The constructor queues two startup tasks: the first shows a background progress
 * indicator and connects the process, and the second waits for the connector's ready notification
 * and then finishes the indicator. Because the executor has one thread, these run in order and
 * ahead of any later task passed to submit, which rejects work unless the state is STARTED. myLock
 * guards the process handler, the indicator hand-off and the switch to DISPOSED. stop shuts the
 * pool, destroys the process and disconnects the UI, while start errors are kept as a message and
 * reported through the reporter on the UI thread.
 */
package com.intellij.lang.javascript.service;

import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceConnector;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.concurrency.Semaphore;
import com.intellij.util.ui.EdtInvocationManager;
import com.intellij.util.ui.UIUtil;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.lang.javascript.service.JSLanguageServiceQueue.LOGGER;

public class JSLanguageServiceExecutorImpl implements JSLanguageServiceExecutor {

  public static final String CANNOT_START_LANGUAGE_SERVICE_PROCESS = "Cannot start language service process";
  public static final String TIMEOUT_ON_STARTING_SERVICE_PROCESS = "Timeout on starting language service process";
  public static final String CAN_NOT_GET_RESULT_FROM_LANGUAGE_SERVICE = "Can not get result from language service";
  public static final String LANGUAGE_SERVICE_EXECUTION_TIMEOUT = "Language service execution timeout";

  /**
   * Guards myProcessHandler, the storing of myIndicator and the move to DISPOSED in stop, so these
   * never interleave.
   */
  @NotNull
  private final Object myLock = new Object();
  @NotNull
  protected final ExecutorService myExecutorService;
  @NotNull
  private final JSLanguageServiceQueue.ServiceInfoReporter myReporter;
  @NotNull
  protected final JSLanguageServiceConnector myServiceConnector;
  @NotNull
  private final Project myProject;
  @Nullable
  private final JSLanguageServiceQueue.ProcessConnector myProcessConnector;
  /**
   * Read without the lock by isValid and submit, and written from the pool thread, the process
   * listener and stop.
   */
  @NotNull
  protected volatile State myState = State.STARTING;
  @Nullable
  private volatile BackgroundableProcessIndicator myIndicator;
  /**
   * Holds the first start failure; recordErrorAndStop substitutes the timeout text when it is
   * still null.
   */
  private volatile String myStartErrorMessage;
  /**
   * Set only by dispose; createUI checks it so no UI work is done for a disposed executor.
   */
  private volatile boolean myDisposed = false;
  /**
   * Assigned under myLock in startService and stays null when connect returned no handler.
   */
  @Nullable
  private ProcessHandler myProcessHandler;

  public JSLanguageServiceExecutorImpl(@NotNull Project project,
                                       @NotNull JSLanguageServiceConnector serviceConnector,
                                       @Nullable JSLanguageServiceQueue.ProcessConnector connector,
                                       @NotNull JSLanguageServiceQueue.ServiceInfoReporter reporter) {

    myReporter = reporter;
    myProject = project;
    myProcessConnector = connector;
    myServiceConnector = serviceConnector;
    myExecutorService = ConcurrencyUtil.newSingleThreadExecutor("JS external service " + reporter.getServiceName());
    // Project disposal then calls dispose, which stops with awaitPoolTermination true.
    Disposer.register(project, this);
    init();
  }

  @NotNull
  @Override
  public final State getState() {
    return myState;
  }


  private void init() {
    LOGGER.debug("Submit init action to thread pool");
    myExecutorService.submit(() -> {
      try {
        BackgroundableProcessIndicator indicator = createIndicator();

        // If stop ran while the indicator was being created on the UI thread, it could not see it,
        // so the indicator is disposed here instead of being stored.
        synchronized (myLock) {
          if (getState() == State.DISPOSED && indicator != null) {
            disposeIndicator(indicator);
          }
          else {
            myIndicator = indicator;
          }
        }

        // The indicator may already have been cancelled by the disposal branch above, in which
        // case it is not started.
        if (indicator != null && !indicator.isCanceled()) {
          indicator.start();
        }

        LOGGER.debug("Start service in thread pool");
        startService();
        synchronized (myLock) {

          if (LOGGER.isDebugEnabled() && myProcessHandler != null) {
            LOGGER.debug("Language service successfully started");
          }
        }
      }
      catch (Throwable e) {
        myState = State.ERROR_OR_TIMEOUT;
        myStartErrorMessage = getExceptionMessage(e);
        LOGGER.info("Exception on starting language service", e);
      }
      finally {
        // Runs in finally so a failed start still reaches createUI, which reports the error.
        createUI();
      }
    });

    // Second startup task; it always runs after the first one has finished because the pool has a
    // single thread.
    myExecutorService.submit(() -> {
      try {
        ProcessHandler processHandler;
        synchronized (myLock) {
          processHandler = myProcessHandler;
        }

        if (processHandler != null) {
          // Skips waiting when the first task already failed or stop has already disposed the
          // executor.
          if (getState() == State.STARTING) {
            if (myServiceConnector.awaitReadyNotification(processHandler)) {
              myState = State.STARTED;
            }
            else {
              myState = State.ERROR_OR_TIMEOUT;
              // An earlier, more specific message is kept; only a missing one is filled from the
              // connector.
              if (myStartErrorMessage == null) myStartErrorMessage = myServiceConnector.getInitializeError();
              recordErrorAndStop();
            }
          }
        }
      }
      catch (Throwable e) {
        myState = State.ERROR_OR_TIMEOUT;
        myStartErrorMessage = getExceptionMessage(e);
        LOGGER.info("Exception on starting language service", e);
      }
      finally {
        // Reads myIndicator without the lock; the indicator is finished and disposed whatever the
        // outcome of the wait.
        BackgroundableProcessIndicator indicator = myIndicator;
        if (indicator != null) {
          indicator.processFinish();
          disposeIndicator(indicator);
        }
      }
    });
  }

  @Nullable
  private BackgroundableProcessIndicator createIndicator() throws Exception {
    // Without a process connector there is no UI to show, so no indicator is created.
    if (myProcessConnector == null) {
      return null;
    }
    AtomicReference<BackgroundableProcessIndicator> ref = new AtomicReference<>();
    // Blocks the pool thread until the UI thread has built the indicator; the AtomicReference
    // carries it out of the lambda and stays null if the project is closing or the service is no
    // longer valid.
    EdtInvocationManager.getInstance().invokeAndWait(() -> {
      if (!myProject.isDisposed() && myProject.isOpen() && isValid()) {
        ref.set(new BackgroundableProcessIndicator(myProject, "Starting " + myReporter.getServiceName() + " Service",
                                                   PerformInBackgroundOption.ALWAYS_BACKGROUND, "", "", false));
      }
    });
    return ref.get();
  }

  private void createUI() {
    ReadAction.run(() -> {
      // Deferred until the project is initialized and then run on the UI thread; the handler is
      // read together with the disposal check under the lock.
      StartupManager.getInstance(myProject).runWhenProjectIsInitialized( () -> UIUtil.invokeLaterIfNeeded(() -> {
        ProcessHandler handler;
        synchronized (myLock) {
          handler = myProcessHandler;
          if (myProject.isDisposed() || myDisposed) {
            return;
          }
        }
        if (handler != null && myProcessConnector != null) {
          myProcessConnector.connectToProcessHandler(handler);
        }
        // For example, when connect returned null the state is ERROR_OR_TIMEOUT and the
        // connector's initialize error, or the timeout text if both messages are null, is logged.
        if (handler == null || !isValid()) {
          myReporter.logError(getStartErrorOrTimeout());
        }
      }));
    });
  }

  private void startService() {

    // The whole start runs under myLock so stop cannot destroy or read a half-set-up handler.
    synchronized (myLock) {
      try {
        LOGGER.debug("Creating OS Handler");
        myProcessHandler = myServiceConnector.connect();
        if (myProcessHandler == null) {
          myState = State.ERROR_OR_TIMEOUT;
          myStartErrorMessage = myServiceConnector.getInitializeError();
          return;
        }
        // Stderr is logged at debug, stdout only at trace, and termination moves a live state to
        // ERROR_OR_TIMEOUT.
        myProcessHandler.addProcessListener(new ProcessAdapter() {
          @Override
          public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
            if (outputType == ProcessOutputTypes.STDERR) {
              if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Stderr output: " + StringUtil.escapeLineBreak(event.getText()));
              }
            }
            else if (outputType == ProcessOutputTypes.STDOUT && LOGGER.isTraceEnabled()) {
              LOGGER.trace("Stdout output: " + StringUtil.escapeLineBreak(event.getText()));
            }
          }

          @Override
          public void processTerminated(@NotNull ProcessEvent event) {
            JSLanguageServiceExecutorImpl.this.processTerminated();
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace("Process [" + event.getProcessHandler() + "] was killed " + event.getText());
            }
          }
        });
        LOGGER.debug("OS Handler created successfully");
      }
      catch (Exception e) {
        myState = State.ERROR_OR_TIMEOUT;
        myStartErrorMessage = getExceptionMessage(e);
        LOGGER.info("Error while creating OS Handler: " + e.getMessage(), e);
      }
      finally {
        // Only a handler that exists while the state is an error is stopped; when connect returned
        // null there is nothing to stop.
        if (myProcessHandler != null && myState == State.ERROR_OR_TIMEOUT) {
          recordErrorAndStop();
        }
      }
    }
  }

  protected void processTerminated() {
    // DISPOSED and ERROR_OR_TIMEOUT are left alone, so the destroyProcess issued by stop does not
    // overwrite DISPOSED.
    if ((myState == State.STARTED) || (myState == State.STARTING)) {
      myState = State.ERROR_OR_TIMEOUT;
    }
  }

  private static String getExceptionMessage(@NotNull Throwable e) {
    // Prefers the localized message and falls back to the plain one; the result can still be null.
    return e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getMessage();
  }

  @Override
  public void dispose() {
    if (myDisposed) return;

    myDisposed = true;
    stop(true);
  }

  /**
   * Called from startup tasks on the pool thread, so it stops without waiting for the pool to
   * terminate.
   */
  private void recordErrorAndStop() {
    // With no stored message the timeout text is stored, so later getStartErrorMessage calls
    // return it unless the connector reports its own error.
    String errorText = ObjectUtils.coalesce(myStartErrorMessage, TIMEOUT_ON_STARTING_SERVICE_PROCESS);

    myStartErrorMessage = errorText;
    // The report is dropped if the project is disposed before the UI thread gets to it.
    ApplicationManager.getApplication().invokeLater(() -> {
      myReporter.logError(errorText);
    }, myProject.getDisposed());
    stop(false);
  }

  protected void stop(boolean awaitPoolTermination) {
    LOGGER.debug(String.format("Stopping %s awaitPoolTermination: %s", myReporter.getServiceName(), awaitPoolTermination));
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Disposing queue with hashcode " +  hashCode());
      LOGGER.trace(new Exception());
    }

    final boolean inTest = ApplicationManager.getApplication().isUnitTestMode();

    synchronized (myLock) {
      // A second stop returns here, so the shutdown below runs once.
      if (myState == State.DISPOSED) return;
      myState = State.DISPOSED;

      // Pairs with the DISPOSED check in init, so an indicator created concurrently is disposed by
      // one side or the other.
      disposeIndicator(myIndicator);

      myExecutorService.shutdown();
      // Outside tests, shutdownNow interrupts a running task such as one blocked on the ready
      // notification, and the caller waits only 10 ms.
      if (!inTest) {
        myExecutorService.shutdownNow();
        try {
          myExecutorService.awaitTermination(10, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored){
        }
      }

      if (myProcessHandler != null) {
        if (!myProcessHandler.isProcessTerminated() && !myProcessHandler.isProcessTerminating()) {
          // In tests that await termination, the semaphore is lowered first so waitFor blocks
          // until the listener raises it, for at most 20 seconds.
          if (awaitPoolTermination && inTest) {
            Semaphore semaphore = new Semaphore();
            semaphore.down();
             myProcessHandler.addProcessListener(new ProcessAdapter() {
              @Override
              public void processTerminated(@NotNull ProcessEvent event) {
                semaphore.up();
              }
            });
            myProcessHandler.destroyProcess();
            semaphore.waitFor(TimeUnit.SECONDS.toMillis(20));
          }
          else {
            myProcessHandler.destroyProcess();
          }
        }

        // Disconnecting touches the UI, so it runs on the UI thread.
        UIUtil.invokeLaterIfNeeded( () -> {
          if (myProcessConnector != null) {
            myProcessConnector.disconnectFromProcessHandler(false);
          }
        });
      }
    }

    // Runs outside myLock so pool tasks that need the lock can finish while this waits.
    if (awaitPoolTermination && inTest) {
      shutdownAndAwaitTermination(myExecutorService);
    }
  }

  /**
   * Waits up to 60 seconds for queued tasks, then interrupts them and waits up to 3 more minutes.
   */
  void shutdownAndAwaitTermination(@NotNull ExecutorService pool) {
    assert ApplicationManager.getApplication().isUnitTestMode();
    pool.shutdown(); // Disable new tasks from being submitted
    try {
      // Wait a while for existing tasks to terminate
      if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
        pool.shutdownNow(); // Cancel currently executing tasks
        // Wait a while for tasks to respond to being cancelled
        if (!pool.awaitTermination(3, TimeUnit.MINUTES)) {
          LOGGER.warn("Pool did not terminate");
        }
      }
    }
    catch (InterruptedException ie) {
      // (Re-)Cancel if current thread also interrupted
      pool.shutdownNow();
      // Preserve interrupt status
      Thread.currentThread().interrupt();
    }
  }

  protected void startAction(@NotNull JSLanguageServiceCommand command) {
    startAction(command.getPresentableText(myProject));
  }

  protected void startAction(String text) {
    // A null or empty name leaves the reporter's current status unchanged.
    if (StringUtil.isEmpty(text)) return;
    myReporter.setProcess(text);
  }

  protected void endAction() {
    // While the service is not STARTED, the status text is left as is.
    if (getState() == State.STARTED) {
      myReporter.setProcess(null);
    }
  }

  /**
   * Cancels on the caller's thread but disposes on the UI thread, skipping disposal once the
   * project is gone; failures are logged at debug only.
   */
  private void disposeIndicator(@Nullable BackgroundableProcessIndicator indicator) {
    try {
      if (indicator != null) {
        if (!indicator.isCanceled()) {
          indicator.cancel();
        }
        UIUtil.invokeLaterIfNeeded(() -> {
          if (myProject.isDisposed()) return;
          Disposer.dispose(indicator);
        });
      }
    }
    catch (Exception e) {
      LOGGER.debug(e.getMessage(), e);
    }
  }

  @Override
  public boolean isValid() {
    // Copies the volatile field once so both comparisons see the same value.
    State state = myState;
    return state != State.DISPOSED && state != State.ERROR_OR_TIMEOUT;
  }

  @NotNull
  private String getStartErrorOrTimeout() {
    String s = ObjectUtils.coalesce(getStartErrorMessage(), TIMEOUT_ON_STARTING_SERVICE_PROCESS);
    return s;
  }

  @Override
  public String getStartErrorMessage() {
    // The connector's own initialize error takes precedence over the stored message.
    return ObjectUtils.coalesce(myServiceConnector.getInitializeError(), myStartErrorMessage);
  }

  @NotNull
  public JSLanguageServiceConnector getProtocol() {
    return myServiceConnector;
  }

  @Override
  public <T> Future<T> submit(@Nullable String presentableName, Callable<? extends T> task) {
    try {
      return myExecutorService.submit(() -> {
        if (myState != State.STARTED) {
          throw new IllegalStateException("Service is not started. State = " + myState.name());
        }

        startAction(presentableName);

        try {
          return task.call();
        }
        catch (IOException e) {
          LOGGER.debug(e.getMessage(), e);
          throw e;
        }
        catch (Throwable throwable) {
          LOGGER.error(throwable.getMessage(), throwable);
          throw throwable;
        }
        finally {
          endAction();
        }
      });
    }
    catch (RejectedExecutionException exception) {
      LOGGER.debug(exception.getMessage(), exception);
      throw exception;
    }
  }
}
