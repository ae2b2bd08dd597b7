/*
 * Runs commands against an external JavaScript language service process on a single-threaded
 * executor, so startup and commands execute one at a time in submission order. init queues startup
 * first: it may show a background progress indicator, obtains a process handler from the protocol,
 * and then, on the UI thread, either reports the start error or attaches the process connector and
 * starts notification. Commands either block the worker until an answer arrives (execute,
 * executeWithCache) or hand the answer to a consumer later (executeNoBlocking). The volatile state
 * gates each step: commands run only while STARTED, process termination moves it to
 * ERROR_OR_TIMEOUT, and stop moves it to DISPOSED and tears everything down.
 */
package com.intellij.lang.javascript.service;

import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswerConsumer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceProtocol;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.LowMemoryWatcher;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.Consumer;
import com.intellij.util.ui.UIUtil;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLanguageServiceQueueImpl implements JSLanguageServiceQueue {

  public static final String CANNOT_START_LANGUAGE_SERVICE_PROCESS = "Cannot start language service process";
  /**
   * Guards myProcessHandler, myDisposed and the handoff of the indicator; startService, stop and
   * dispose hold it for their whole body.
   */
  @NotNull private final Object myLock = new Object();
  @NotNull private final ExecutorService myExecutorService;
  @NotNull private final JSLanguageServiceCacheData myCacheData;
  @NotNull private final ServiceInfoReporter myReporter;
  @NotNull private final JSLanguageServiceProtocol myProtocol;
  @NotNull private final Project myProject;
  @Nullable private final ProcessConnector myProcessConnector;
  /**
   * Written from the worker thread, the process listener and stop, and read without the lock,
   * hence volatile.
   */
  @NotNull volatile private State myState = State.STARTING;
  @Nullable private volatile BackgroundableProcessIndicator myIndicator;
  /**
   * Filled from the protocol's initialize error or an exception's localized message; createUI
   * falls back to the constant when it is null.
   */
  private volatile String myStartErrorMessage;
  private boolean myDisposed = false;
  @Nullable private ProcessHandler myProcessHandler;
  /**
   * Read once at construction, so turning debug logging on later does not enable the timing logs
   * below.
   */
  private final boolean myDebugEnabled = LOGGER.isDebugEnabled();

  public JSLanguageServiceQueueImpl(@NotNull Project project,
                                    @NotNull JSLanguageServiceProtocol protocol,
                                    @Nullable ProcessConnector processConnector,
                                    @NotNull ServiceInfoReporter reporter,
                                    @NotNull JSLanguageServiceCacheData cacheData) {
    myReporter = reporter;
    // Registered with this queue as parent, so the low-memory hook lives until the queue is
    // disposed and clears the cache on each low-memory event.
    LowMemoryWatcher.register(this::resetCaches, this);
    myCacheData = cacheData;
    myProject = project;
    myProcessConnector = processConnector;
    myProtocol = protocol;
    // A single thread means startup queued by init runs before any later command, and a blocking
    // command holds every queued one behind it for up to 30 seconds.
    myExecutorService = ConcurrencyUtil.newSingleThreadExecutor("JS external service " + reporter.getServiceName());
    init();
  }

  @NotNull
  public final JSLanguageServiceProtocol getProtocol() {
    return myProtocol;
  }

  @NotNull
  public final State getState() {
    return myState;
  }

  /**
   * Only submits the startup task, so the constructor returns at once and commands submitted
   * meanwhile wait behind startup on the executor.
   */
  public final void init() {
    LOGGER.debug("Submit init action to thread pool");
    myExecutorService.submit(() -> {
      final Runnable start = () -> {
        try {
          LOGGER.debug("Start service in thread pool");
          startService();
          synchronized (myLock) {
            if (myDebugEnabled && myProcessHandler != null) {
              LOGGER.debug("Language service successfully started");
            }
          }
        } catch (Throwable e) {
          // Anything escaping startService is kept as the start error; the finally still runs
          // createUI so the failure gets reported.
          myStartErrorMessage = e.getLocalizedMessage();
        } finally {
          createUI();
        }
      };
      // Blocks this worker until the UI thread has built the indicator or returned null.
      final BackgroundableProcessIndicator indicator = createIndicator();
      synchronized (myLock) {
        // the queue may have been disposed while the indicator was being created
        if (getState() == State.DISPOSED && indicator != null) {
          disposeIndicator(indicator);
        }
        else {
          myIndicator = indicator;
        }
      }

      // The field stays null when no indicator was made or the queue was disposed meanwhile, in
      // which case start runs on this thread with no progress UI.
      if (myIndicator != null) {
        ProgressManager.getInstance().runProcess(start, myIndicator);
      }
      else {
        start.run();
      }
    });
  }

  /**
   * Returns null when there is no process connector, so services without one start without a
   * progress indicator.
   */
  private BackgroundableProcessIndicator createIndicator() {
    if (myProcessConnector == null) {
      return null;
    }
    return UIUtil.<BackgroundableProcessIndicator>invokeAndWaitIfNeeded(() -> {
      // Rechecked on the UI thread because the project or queue can close while this call waits
      // its turn there.
      if (myProject.isDisposed() || !myProject.isOpen() || getState() == State.DISPOSED) {
        return null;
      }
      return new BackgroundableProcessIndicator(
        myProject, "Starting " + myReporter.getServiceName() + " Service",
        PerformInBackgroundOption.ALWAYS_BACKGROUND, "", "", false);
    });
  }

  /**
   * Waits for project initialization and then for the UI thread before reporting; the
   * StartupManager call is wrapped in a read action.
   */
  private void createUI() {
    ReadAction.run(() -> {
      StartupManager.getInstance(myProject).runWhenProjectIsInitialized(
        () -> {
          UIUtil.invokeLaterIfNeeded(() -> {
            final ProcessHandler handler;
            // The handler is copied under the lock so the checks below use one consistent value; a
            // disposed queue or project skips reporting entirely.
            synchronized (myLock) {
              handler = myProcessHandler;
              if (myProject.isDisposed() || myDisposed) return;
            }

            // A state other than STARTED covers a process that terminated before this ran, which
            // the listener had already moved to ERROR_OR_TIMEOUT.
            if (handler == null || getState() != State.STARTED) {
              final String errorText = myStartErrorMessage == null ? CANNOT_START_LANGUAGE_SERVICE_PROCESS : myStartErrorMessage;
              myReporter.logError(errorText);
            }
            else {
              if(myProcessConnector != null) {
                myProcessConnector.connectToProcessHandler(handler);
              }
              // Guarded so startNotify runs only once per handler.
              if (!handler.isStartNotified()) {
                handler.startNotify();
              }
            }

          });
        }
      );
    });
  }

  /**
   * Holding the lock for the whole connect makes dispose wait until the handler is stored, so stop
   * can always see and destroy it.
   */
  private void startService() {
    synchronized (myLock) {
      try {
        LOGGER.debug("Creating OS Handler");
        myProcessHandler = myProtocol.connect();
        // A null handler means the protocol could not connect; its own initialize error becomes
        // the start message, and the finally below skips stop.
        if (myProcessHandler == null) {
          myState = State.ERROR_OR_TIMEOUT;
          myStartErrorMessage = myProtocol.getInitializeError();
          return;
        }

        myState = State.STARTED;
        myProcessHandler.addProcessListener(new ProcessAdapter() {
          @Override
          public void onTextAvailable(ProcessEvent event, Key outputType) {
            if (outputType == ProcessOutputTypes.STDERR) {
              LOGGER.debug("Stderr output: " + event.getText());
            }
            else if (outputType == ProcessOutputTypes.STDOUT) {
              LOGGER.trace("Stdout output: " + event.getText());
            }
          }

          @Override
          public void processTerminated(ProcessEvent event) {
            // Only STARTING or STARTED move to ERROR_OR_TIMEOUT, so a termination caused by stop
            // leaves DISPOSED in place.
            if (myState == State.STARTED || myState == State.STARTING) {
              myState = State.ERROR_OR_TIMEOUT;
            }
            LOGGER.trace("Process was killed " + event.getText());
          }
        });

        LOGGER.debug("OS Handler created successfully");
      }
      catch (Exception e) {
        myState = State.ERROR_OR_TIMEOUT;
        myStartErrorMessage = e.getLocalizedMessage();
        LOGGER.debug("Error while creating OS Handler: " + e.getMessage(), e);
      }
      finally {
        // Covers a handler created before an exception, or a process that died right after connect
        // and was flipped by the listener; stop then destroys it and disposes the queue.
        if (myProcessHandler != null && myState == State.ERROR_OR_TIMEOUT) {
          stop();
        }
      }
    }
  }

  /**
   * Sets myDisposed under the same lock createUI reads, so a pending UI callback after this
   * returns does nothing.
   */
  public final void dispose() {
    synchronized (myLock) {
      stop();
      myDisposed = true;
    }
  }

  /**
   * Returns null when the executor rejects the task, which happens after stop has shut it down;
   * the Future itself yields null when not STARTED, on a skipped command or on any error.
   */
  @Nullable
  public final <T> Future<T> executeWithCache(@NotNull final JSLanguageServiceCacheableCommand<T> input,
                                        @NotNull final JSLanguageServiceCacheableCommandProcessor<T> processor) {
    try {
      return myExecutorService.submit(() -> {
        // Checked when the task runs, not when submitted, so commands queued before a failure are
        // dropped.
        if (myState != State.STARTED) return null;

        try {
          return executeWithCacheImpl(input, processor);
        }
        catch (Throwable err) {
          LOGGER.error(err.getMessage(), err);
        }
        finally {
          endAction();
        }

        return null;
      });
    } catch (RejectedExecutionException exception) {
      LOGGER.warn(exception.getMessage(), exception);
    }
    return null;
  }

  @Nullable
  private <T> T executeWithCacheImpl(@NotNull JSLanguageServiceCacheableCommand<T> input,
                                     @NotNull JSLanguageServiceCacheableCommandProcessor<T> processor) {
    // A cache hit returns through processFromCache without contacting the process or updating the
    // reporter.
    long startTime = System.currentTimeMillis();

    T result = myCacheData.getValueFromCache(input);

    if (result != null) {
      if (myDebugEnabled) {
        LOGGER.debug("Used service cache " + input);
      }
      return processor.processFromCache(input, result);
    }

    // A null service object means there is nothing to send, so no request is made and null is
    // returned.
    final JSLanguageServiceObject objectToSend = myCacheData.updateCacheAndGetServiceObject(input);
    if (objectToSend == null) {
      if (myDebugEnabled) {
        LOGGER.debug("Skip processing: " + input);
      }
      return null;
    }

    startAction(input);
    final JSLanguageServiceAnswer answer = await(input, objectToSend);

    // A missing or empty answer, or a state change while waiting, is still stored via
    // putCacheValue with a null result.
    if (answer == null || answer.isEmpty() || (myState != State.STARTED)) {
      LOGGER.debug("There is no result");
      myCacheData.putCacheValue(input, answer, null);
      return null;
    }

    result = processor.process(input, objectToSend, answer);
    myCacheData.putCacheValue(input, answer, result);

    if (myDebugEnabled) {
      long endTime = System.currentTimeMillis() - startTime;
      LOGGER.debug("Total process queue command " + input.getCommand() + " time, millis: " + endTime);
    }
    return result;
  }

  /**
   * Unlike executeWithCache, exceptions from executeImpl are not caught and reach the caller
   * through the Future.
   */
  @Nullable
  public final <T> Future<T> execute(@NotNull final JSLanguageServiceCommand command,
                                     @NotNull final JSLanguageServiceCommandProcessor<T> processor) {
    try {
      return myExecutorService.submit(() -> {
        if (myState != State.STARTED) return null;
        try {
          return executeImpl(command, processor);
        }
        finally {
          endAction();
        }
      });
    } catch (RejectedExecutionException exception) {
      LOGGER.warn(exception.getMessage(), exception);
    }
    return null;
  }

  @Nullable
  public <T> T executeImpl(@NotNull JSLanguageServiceCommand command,
                                     @NotNull JSLanguageServiceCommandProcessor<T> processor) {
    long startTime = System.currentTimeMillis();

    JSLanguageServiceObject serviceObject = myCacheData.updateCacheAndGetServiceObject(command);

    if (serviceObject == null) {
      return null;
    }

    startAction(command);

    final JSLanguageServiceAnswer answer = await(command, serviceObject);
    // State is checked before the answer, so disposal during the wait returns null without running
    // the processor.
    if (myState != State.STARTED) return null;

    if (answer == null) {
      return null;
    }


    T result = processor.process(serviceObject, answer);
    if (myDebugEnabled) {
      long endTime = System.currentTimeMillis() - startTime;
      LOGGER.debug("Total process queue " + command.getCommand() + " time, millis: " + endTime);
    }

    return result;
  }

  /**
   * The task ends once the command is sent; the answer is delivered later through the consumer,
   * which also clears the reporter text.
   */
  public final void executeNoBlocking(@NotNull final JSLanguageServiceCommand command, @Nullable final Consumer<JSLanguageServiceAnswer> consumer) {
    try {
      myExecutorService.submit(() -> {
        if (myState != State.STARTED) return;

        startAction(command);

        try {
          executeNoBlockingImpl(command, consumer);
        }
        catch (IOException e) {
          // IO failures are logged only at debug level, while anything else is logged as an error.
          LOGGER.debug(e.getMessage(), e);
        }
        catch (Throwable throwable) {
          LOGGER.error(throwable.getMessage(), throwable);
        }
      });
    } catch (RejectedExecutionException exception) {
      LOGGER.warn(exception.getMessage(), exception);
    }
  }

  private void executeNoBlockingImpl(@NotNull final JSLanguageServiceCommand command, @Nullable final Consumer<JSLanguageServiceAnswer> consumer) throws Exception {
    final long startTime = System.currentTimeMillis();

    final JSLanguageServiceObject data = myCacheData.updateCacheAndGetServiceObject(command);
    if (data == null) {
      return;
    }

    if (myDebugEnabled) {
      LOGGER.debug("Send data for: " + command.getCommand());
    }

    // When the caller passes no consumer, none is given to the protocol, so no answer callback
    // runs.
    sendData(command, data, consumer == null ? null : new JSLanguageServiceAnswerConsumer() {
        public void consume(final JSLanguageServiceAnswer message) {
          // Answers arriving after the state leaves STARTED are dropped without touching the
          // reporter.
          if (myState != State.STARTED) return;

          endAction();
          if (message == null) {
            return ;
          }

          consumer.consume(message);
          if (myDebugEnabled) {
            final long time = System.currentTimeMillis() - startTime;
            LOGGER.debug("Total process queue non-blocking command " + command.getCommand() + " time, millis: " + time);
          }
        }
      }
    );
  }

  /**
   * Parks the worker on a latch for up to 30 seconds; an answer after 5 seconds is returned then,
   * while no answer within 30 cancels the command and usually returns null.
   */
  @Nullable
  private JSLanguageServiceAnswer await(final JSLanguageServiceCommand command,  @NotNull JSLanguageServiceObject data) {
    try {
      if (myDebugEnabled) {
        LOGGER.debug("Start await \"" + command.getCommand() + "\"");
      }
      final CountDownLatch latch = new CountDownLatch(1);
      final Ref<JSLanguageServiceAnswer> ref = new Ref<>();
      // The protocol returns a token used to cancel this particular command on timeout.
      final Object cancellationToken = sendData(command, data, new JSLanguageServiceAnswerConsumer() {
        public void consume(JSLanguageServiceAnswer message) {
          ref.set(message);
          latch.countDown();
        }
      });
      // on timeout the command is cancelled and whatever answer arrived so far (usually none) is returned
      if (!latch.await(30, TimeUnit.SECONDS)) {
        myProtocol.cancelCommand(cancellationToken);
        LOGGER.warn("JavaScript Language Service: IDE-side timeout waiting answer for " + command.getCommand());
      }
      if (myDebugEnabled) {
        LOGGER.debug("Language Service answer was received: " + command.getCommand());
      }
      return ref.get();
    } catch (InterruptedException e) {
      // Clears the interrupt status, which shutdownNow in stop sets, then returns null.
      Thread.interrupted();
      LOGGER.debug(e.getMessage(), e);
    } catch (IOException e) {
      LOGGER.debug(e.getMessage(), e);
    } catch (Throwable err) {
      LOGGER.error(err.getMessage(), err);
    }
    return null;
  }

  private Object sendData(@NotNull JSLanguageServiceCommand command, @NotNull JSLanguageServiceObject data,
                          @Nullable JSLanguageServiceAnswerConsumer consumer) throws Exception {
    return myProtocol.sendCommand(command, data, consumer);
  }

  /**
   * Runs only once: the first call sets DISPOSED so queued tasks, consumers and endAction stop
   * acting, then cancels the indicator, interrupts the executor, disposes cache and protocol, and
   * ends the process.
   */
  private void stop() {
    synchronized (myLock) {
      if (myState == State.DISPOSED) return;

      myState = State.DISPOSED;

      disposeIndicator(myIndicator);

      myExecutorService.shutdownNow();
      try {
        // Waits at most 10 milliseconds; an interrupt here is ignored and teardown continues.
        myExecutorService.awaitTermination(10, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException e) {
      }

      Disposer.dispose(myCacheData);
      Disposer.dispose(myProtocol);
      resetCaches();

      if (myProcessHandler != null) {
        // destroyProcess is called only for a live process; the listener's termination callback
        // then sees DISPOSED and leaves it.
        if(!myProcessHandler.isProcessTerminated() && !myProcessHandler.isProcessTerminating()) {
          myProcessHandler.destroyProcess();
        }
        // Disconnection is deferred to the UI thread, matching createUI where the connector was
        // attached.
        UIUtil.invokeLaterIfNeeded(() -> {
          if (myProcessConnector != null) {
            myProcessConnector.disconnectFromProcessHandler();
          }
        });
      }
    }
  }

  /**
   * Commands with empty presentable text leave the reporter's current text untouched.
   */
  private void startAction(@NotNull final JSLanguageServiceCommand command) {
    final String text = command.getPresentableText(myProject);
    if (StringUtil.isEmpty(text)) {
      return;
    }

    myReporter.setProcess(text);
  }

  /**
   * Clears the text only while STARTED, so after failure or disposal the reporter is not touched
   * here.
   */
  private void endAction() {
    if(getState() == State.STARTED) {
      myReporter.setProcess(null);
    }
  }

  /**
   * Static so init can dispose an indicator it never stored; failures during cancel or dispose are
   * logged at debug and swallowed.
   */
  private static void disposeIndicator(@Nullable BackgroundableProcessIndicator indicator) {
    try {
      if (indicator != null) {
        if (!indicator.isCanceled()) {
          indicator.cancel();
        }
        Disposer.dispose(indicator);
      }
    }
    catch (Exception e) {
      LOGGER.debug(e.getMessage(), e);
    }
  }

  /**
   * Called by the low-memory hook and from stop.
   */
  public void resetCaches() {
    myCacheData.clear();
  }

  @Override
  public String getStartErrorMessage() {
    return myStartErrorMessage;
  }
}
