/*
 * Runs an external compiler process through a protocol object and funnels startup, compile
 * requests and raw commands through one single-thread executor, so they run one at a time in
 * submission order. The constructor registers a low-memory hook that clears the caches and queues
 * startup. Startup creates the process handler, sets the shared volatile state, and then has the
 * tool window show either the failure or the running process. A compile checks that state and
 * consults a result cache keyed by the input. On a miss it sends a command and blocks up to a
 * minute for the answer, then processes and caches it. `stopCompiler` marks the instance disposed,
 * shuts the executor down, disposes the protocol and kills the process.
 */
package com.intellij.lang.javascript.compiler;

import com.google.gson.Gson;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerAnswer;
import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerAnswerConsumer;
import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerCommand;
import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerProtocol;
import com.intellij.lang.javascript.compiler.ui.JSLanguageCompilerToolWindowManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.LowMemoryWatcher;
import com.intellij.openapi.util.Ref;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ImmutableList;
import com.intellij.util.ui.UIUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLanguageExternalCompilerImpl implements JSLanguageExternalCompiler {

  public static final Logger LOGGER = Logger.getInstance("#com.intellij.lang.javascript.compiler.JSLanguageExternalCompilerImpl");
  private static final Gson GSON = new Gson();

  /**
   * Guards `myProcessHandler`, which the worker writes in `startCompiler` and `stopCompiler` and
   * the UI task reads in `createUI`.
   */
  private final Object myLock = new Object();

  /**
   * A single worker: a task blocked in `awaitCommand` delays every later compile and command.
   */
  private final ExecutorService myExecutorService;
  private ProcessHandler myProcessHandler;
  private final JSLanguageCompilerProtocol myCompilerProtocol;
  /**
   * Passed to each compile input, which uses it both to decide cache use and to decide whether to
   * compile at all.
   */
  private final Map<String, Long> myCompileTimeStamps;
  /**
   * Processed results keyed by the input's cache key; cleared by `resetCaches` under low memory.
   */
  private final Map<Object, JSLanguageCompilerResultContainer> myCompileResults;
  private final Project myProject;
  /**
   * Written on the worker thread and read on the UI thread in `createUI`, hence volatile.
   */
  private volatile String myStartErrorMessage;
  @Nullable private final JSLanguageCompilerToolWindowManager myErrorToolWindowManager;
  @NotNull
  private final LowMemoryWatcher myLowMemoryWatcher;
  /**
   * Moves from `STARTING` to `STARTED` or `ERROR_OR_TIMEOUT`; process termination flips `STARTED`
   * or `STARTING` to `ERROR_OR_TIMEOUT` but leaves `DISPOSED` alone.
   */
  private volatile State myState = State.STARTING;

  @Override
  @NotNull
  public State getState() {
    return myState;
  }

  public JSLanguageExternalCompilerImpl(@NotNull final Project project,
                                        @NotNull final JSLanguageCompilerProtocol compilerProtocol,
                                        @Nullable final JSLanguageCompilerToolWindowManager manager) {
    // Concurrent maps, because the low-memory callback may clear them while the worker reads and
    // writes them.
    myCompileTimeStamps = ContainerUtil.newConcurrentMap();
    myCompileResults = ContainerUtil.newConcurrentMap();
    myExecutorService = Executors.newSingleThreadExecutor(ConcurrencyUtil.newNamedThreadFactory("JS external compiler"));
    myLowMemoryWatcher = LowMemoryWatcher.register(new Runnable() {
      @Override
      public void run() {
        resetCaches();
      }
    });

    this.myProject = project;
    myErrorToolWindowManager = manager;
    myCompilerProtocol = compilerProtocol;
    // Called last, after every field is assigned, because the queued startup task reads them.
    this.init();
  }

  @Override
  public void resetCaches() {
    myCompileResults.clear();
    myCompileTimeStamps.clear();
  }

  public void init() {
    LOGGER.debug("Submit init action to thread pool");
    // Queued on the same executor, so any compile submitted later runs only after startup has
    // settled the state.
    myExecutorService.submit(new Runnable() {
      @Override
      public void run() {
        try {
          LOGGER.debug("Start service in thread pool");
          startCompiler();
          if (LOGGER.isDebugEnabled() && myErrorToolWindowManager != null) {
            LOGGER.debug("Compiler service successfully started");
          }
        }
        catch (Throwable e) {
          // Catches failures that escape `startCompiler`'s own handler and keeps the message for
          // the tool window.
          myStartErrorMessage = e.getLocalizedMessage();
        }
        finally {
          // In `finally`, so the tool window reports failure as well as success.
          createUI();
        }
      }
    });
  }

  private void createUI() {
    if (myProject.isDisposed()) {
      return;
    }

    ApplicationManager.getApplication().runReadAction(new Runnable() {
      @Override
      public void run() {
        // Waits until the project is initialized, then touches the tool window on the UI thread.
        StartupManager.getInstance(myProject).runWhenProjectIsInitialized(new Runnable() {
          @Override
          public void run() {
            UIUtil.invokeLaterIfNeeded(new Runnable() {
              @Override
              public void run() {

                final ProcessHandler h;
                synchronized (myLock) {
                  h = myProcessHandler;
                }

                if (JSLanguageExternalCompilerImpl.this.myErrorToolWindowManager != null) {
                  // Example: the handler is created but the process dies before this runs; the
                  // state is then `ERROR_OR_TIMEOUT`, so the error is shown even though `h` is
                  // non-null.
                  if (h == null || getState() != State.STARTED) {
                    JSLanguageExternalCompilerImpl.this.myErrorToolWindowManager.logProjectErrors(JSLanguageCompilerResult.buildError(
                      String.format("Cannot start compiler process%s",
                                    myStartErrorMessage == null ? "" : ": " + myStartErrorMessage)), true);
                  }
                  else {
                    JSLanguageExternalCompilerImpl.this.myErrorToolWindowManager.cleanProjectErrorsPanel();
                    JSLanguageExternalCompilerImpl.this.myErrorToolWindowManager.connectToProcessHandler(h);
                  }
                }
              }
            });
          }
        });
      }
    });
  }

  private void startCompiler() {
    synchronized (myLock) {
      try {
        LOGGER.debug("Creating OS Handler");
        // The protocol returns null when it cannot start, and `getInitializeError` then supplies
        // the reason.
        myProcessHandler = myCompilerProtocol.createCompilerProcessAndConnection();
        if (myProcessHandler == null) {
          myState = State.ERROR_OR_TIMEOUT;
          myStartErrorMessage = myCompilerProtocol.getInitializeError();
          return;
        }

        myState = State.STARTED;
        // The listener only logs output, and on termination changes the state so later compiles
        // return null.
        myProcessHandler.addProcessListener(new ProcessAdapter() {
          @Override
          public void onTextAvailable(ProcessEvent event, Key outputType) {
            if (outputType == ProcessOutputTypes.STDERR) {
              LOGGER.debug("TS COMPILER ERROR: " + event.getText());
            }
            if (outputType == ProcessOutputTypes.STDOUT) {
              LOGGER.debug("TS COMPILER OUT: " + event.getText());
            }
          }

          @Override
          public void processTerminated(ProcessEvent event) {
            if (myState == State.STARTED || myState == State.STARTING) {
              myState = State.ERROR_OR_TIMEOUT;
            }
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
        // Tears down a handler that exists although start failed; `synchronized` is reentrant, so
        // `stopCompiler` can take `myLock` again here.
        if (myProcessHandler != null && myState == State.ERROR_OR_TIMEOUT) {
          stopCompiler();
        }
      }
    }
  }

  public void dispose() {
    this.stopCompiler();
  }

  /**
   * Returns null when the executor has been shut down; otherwise the future yields null if the
   * compiler is not started, the input skips compiling, no answer arrives, or anything throws.
   */
  @Override
  @Nullable
  public Future<JSLanguageCompilerResultContainer> compile(@NotNull final JSLanguageCompileInfo input,
                                                           @NotNull final JSCompilerCompileResultProcessor processor) {
    try {
    return myExecutorService.submit(new Callable<JSLanguageCompilerResultContainer>() {
      @Override
      public JSLanguageCompilerResultContainer call() throws Exception {
        // Renames the shared worker thread, which also runs startup and commands.
        Thread.currentThread().setName("JS Language Compiler thread");
        try {
          // Checked on the worker, so requests queued before startup finished see its outcome.
          if (myState != State.STARTED) {
            return null;
          }
          final long startTime = System.currentTimeMillis();
          final Object cachingKey = input.getCacheKey();
          // The cache is used only with a key and the input's consent from the timestamps; a cache
          // hit still updates the tool window.
          if (cachingKey != null && input.shouldGetValueFromCache(myCompileTimeStamps)) {
            final JSLanguageCompilerResultContainer result = myCompileResults.get(cachingKey);
            if (result != null) {
              if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Used compiling cache " + input);
              }
              showErrors(result.getCompiledResults(), input);
              return result;
            }
          }

          // The input updates the timestamps and returns null when nothing needs compiling.
          final JSLanguageCompilerCommand command =
            input.updateCompileTimeStampsAndReturnCommand(myCompileTimeStamps);

          if (command == null) {
            LOGGER.debug("Skip compiling by timestamp" + input);
            return null;
          }

          // Blocks the single worker for up to a minute.
          final JSLanguageCompilerAnswer answer =
            awaitCommand(command.getCommand(), command);

          // A `noInfo` answer carries no result; the old cache entry is dropped so it is not
          // reused.
          if (answer == null || answer.getElement().has("noInfo")) {
            LOGGER.debug("There is no compiler result");
            if (cachingKey != null) {
              myCompileResults.remove(cachingKey);
            }
            return null;
          }

          // The result is cached only when the input allows; otherwise any earlier entry for the
          // key is removed.
          final JSLanguageCompilerResultContainer result = processor.process(answer);
          if (cachingKey != null) {
            if (input.shouldSaveValueToCache()) {
              myCompileResults.put(cachingKey, result);
            }
            else {
              myCompileResults.remove(cachingKey);
            }
          }
          showErrors(result.getCompiledResults(), input);
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Total compile time, millis: " + (System.currentTimeMillis() - startTime));
          }
          return result;
        }
        catch (Throwable err) {
          // Logged instead of rethrown, so the future completes with null.
          LOGGER.error(err.getMessage(), err);
        }
        return null;
      }
    });
    }
    catch (RejectedExecutionException e) {
      return null;
    }
  }

  @Override
  @Nullable
  public Future<List<JSLanguageCompilerResult>> compile(@NotNull JSLanguageCompileInfo input) {
    // Default processing parses the answer with `JSLanguageCompilerResult.build`.
    Future<JSLanguageCompilerResultContainer> result = compile(input, answer -> JSLanguageCompilerResult.build(answer.getElement()));
    // The one worker thread runs this after the compile above, so waiting for it does not block.
    try {
    return myExecutorService.submit(() -> result.get() == null ? null : result.get().getCompiledResults());
    }
    catch (RejectedExecutionException e) {
      return null;
    }
  }

  @Override
  public void sendCommandToCompiler(@NotNull JSLanguageCompilerCommand command) {
    // Sends without using the answer: the processor ignores it.
    sendCommandToCompiler(command, answer -> {});
  }

  @Override
  public void sendCommandToCompiler(@NotNull final JSLanguageCompilerCommand command,
                                    @NotNull final JSCompilerCommandResultProcessor processor) {
    myExecutorService.submit(new Runnable() {
      @Override
      public void run() {
        // The processor runs on the worker, and only if an answer arrived within the wait.
        final JSLanguageCompilerAnswer answer = awaitCommand(command.getCommand(), command);
        if (answer != null) {
          processor.process(answer);
        }
      }
    });
  }

  private void showErrors(final ImmutableList<JSLanguageCompilerResult> result, final JSLanguageCompileInfo input) {
    // Only when the input asks; the update is posted to the UI thread.
    if (input.shouldShowErrorsInToolWindow()) {
      UIUtil.invokeLaterIfNeeded(new Runnable() {
        @Override
        public void run() {
          if (null != myErrorToolWindowManager) {
            myErrorToolWindowManager.logCurrentErrors(result, false);
          }
        }
      });
    }
  }

  /**
   * Serializes the command object with Gson and sends it with a callback that stores the answer
   * and releases the latch. Returns whatever arrived, or null after a timeout or failure.
   */
  private JSLanguageCompilerAnswer awaitCommand(@NotNull final String command, @NotNull final Object data) {
    try {
      final String json = GSON.toJson(data);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Await " + json);
      }

      final CountDownLatch latch = new CountDownLatch(1);
      final Ref<JSLanguageCompilerAnswer> ref = new Ref<JSLanguageCompilerAnswer>();
      sendData(command, json, new JSLanguageCompilerAnswerConsumer() {
        @Override
        public void consume(final JSLanguageCompilerAnswer message) {
          ref.set(message);
          latch.countDown();
        }
      });
      // The return value is not checked; a timeout shows up as an empty `ref`, so null is
      // returned.
      latch.await(1, TimeUnit.MINUTES);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Compiler answer: " + ref.get());
      }
      return ref.get();
    }
    catch (final InterruptedException e) {
      // Restores the interrupt flag, for example after `shutdownNow` interrupts the worker.
      Thread.currentThread().interrupt();
      LOGGER.debug(e.getMessage(), e);
    }
    catch (Throwable err) {
      LOGGER.error(err.getMessage(), err);
    }
    return null;
  }

  private void sendData(final String command, final String dataChunk, final JSLanguageCompilerAnswerConsumer consumer) {
    myCompilerProtocol.writeWithCallback(command, dataChunk, consumer);
  }

  public void stopCompiler() {
    synchronized (myLock) {
      // Makes repeated calls no-ops, since the first call sets `DISPOSED`.
      if (myState == State.DISPOSED) {
        return;
      }
      myState = State.DISPOSED;

      // Interrupts the worker and drops queued tasks; the 10 ms wait is brief, so this method does
      // not wait long for the worker to finish.
      myExecutorService.shutdownNow();
      try {
        myExecutorService.awaitTermination(10, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException ignored) {
      }
      // Stops the hook so caches of a disposed instance are no longer cleared.
      myLowMemoryWatcher.stop();

      Disposer.dispose(myCompilerProtocol);
      if (myProcessHandler != null) {
        myProcessHandler.destroyProcess();
        // The tool window is detached on the UI thread, after the process is destroyed.
        UIUtil.invokeLaterIfNeeded(new Runnable() {
          @Override
          public void run() {
            if (myErrorToolWindowManager != null) {
              myErrorToolWindowManager.disconnectFromProcessHandler();
            }
          }
        });
      }
    }
  }
}
