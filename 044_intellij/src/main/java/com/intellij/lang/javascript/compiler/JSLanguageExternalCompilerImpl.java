/*
 * Runs an external compiler process and talks to it through a protocol object. Startup, compiles,
 * commands and cache clearing all run on one single-thread executor, so the result cache and the
 * time-stamp map are only touched from that thread. The constructor queues startup, and compile
 * tasks queued later see the STARTED or ERROR_OR_TIMEOUT state it sets. compile checks the cache,
 * asks the input for a command, sends it and blocks up to a minute for the answer. It then
 * refreshes emitted files, builds result rows, caches them and shows them in an optional tool
 * window. stopCompiler moves to DISPOSED once and tears everything down.
 */
package com.intellij.lang.javascript.compiler;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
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
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.LowMemoryWatcher;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ImmutableList;
import com.intellij.util.ui.UIUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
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

  public final static Logger LOGGER = Logger.getInstance("#com.intellij.lang.javascript.compiler.JSLanguageExternalCompilerImpl");

  private final static Gson GSON = new Gson();
  /**
   * Guards myProcessHandler and the start and stop sequences; myState is volatile and is also read
   * without it.
   */
  private final Object myLock = new Object();
  /**
   * One worker thread runs tasks one at a time in submission order, which is why the plain
   * HashMaps below need no lock.
   */
  private final ExecutorService myExecutorService = Executors.newSingleThreadExecutor();

  private ProcessHandler myProcessHandler;
  private final JSLanguageCompilerProtocol myCompilerProtocol;
  /**
   * Per-key time stamps that the compile input reads and updates to decide whether to reuse a
   * cached result or skip compiling.
   */
  private final Map<String, Long> myCompileTimeStamps = ContainerUtil.newHashMap();
  /**
   * Last result list for each input cache key.
   */
  private final Map<Object, ImmutableList<JSLanguageCompilerResult>> myCompileResults = ContainerUtil.newHashMap();
  private final Project myProject;
  /**
   * Written on the executor thread and read on the UI thread in createUI, hence volatile.
   */
  private volatile String myStartErrorMessage;

  @Nullable
  private final JSLanguageCompilerToolWindowManager myErrorToolWindowManager;
  @NotNull
  private final LowMemoryWatcher myLowMemoryWatcher;
  private volatile State myState = State.STARTING;

  @NotNull
  @Override
  public State getState() {
    // Reads the volatile field once, so the check and the returned value agree.
    State myState = this.myState;
    if (myState == null) {
      throw new IllegalStateException(JSLanguageExternalCompilerImpl.class.getName() + ": " +
                                      "myState must not be null at this moment");
    }

    return myState;
  }

  public JSLanguageExternalCompilerImpl(@NotNull Project project,
                                        @NotNull JSLanguageCompilerProtocol compilerProtocol,
                                        @Nullable JSLanguageCompilerToolWindowManager toolWindowManager) {
    // Under memory pressure both caches are cleared on the executor thread rather than the
    // watcher's, which keeps the maps single-threaded; after shutdown the submit is rejected and
    // the clear is skipped.
    myLowMemoryWatcher = LowMemoryWatcher.register(new Runnable() {
      @Override
      public void run() {
        try {
          myExecutorService.submit(new Runnable() {
            @Override
            public void run() {
              myCompileResults.clear();
              myCompileTimeStamps.clear();
            }
          });
        }
        catch (RejectedExecutionException e) {
          // executor already stopped
        }
      }
    });
    myProject = project;
    myErrorToolWindowManager = toolWindowManager;
    myCompilerProtocol = compilerProtocol;
    // Runs last, because the queued startup task reads the protocol and tool window fields set
    // above.
    init();
  }

  public void init() {
    LOGGER.debug("Submit init action to thread pool");
    // Startup runs on the executor so construction does not block on process creation.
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
          // The message is kept for the error row that createUI shows; createUI runs in finally
          // whether startup worked or not.
          myStartErrorMessage = e.getLocalizedMessage();
        }
        finally {
          createUI();
        }
      }
    });
  }

  private void createUI() {
    // Waits for project initialisation, then runs on the UI thread and blocks until done. If the
    // compiler is running, it connects the tool window to the process; otherwise it logs one row,
    // e.g. "Cannot start compiler process" when no message was kept.
    StartupManager.getInstance(myProject).runWhenProjectIsInitialized(new Runnable() {
      @Override
      public void run() {
        ApplicationManager.getApplication().invokeAndWait(new Runnable() {
          @Override
          public void run() {
            ProcessHandler handler;
            // startCompiler assigns the handler under the same lock.
            synchronized (myLock) {
              handler = myProcessHandler;
            }

            if (myErrorToolWindowManager != null) {
              if (handler != null && getState() == State.STARTED) {
                myErrorToolWindowManager.cleanProjectErrorsPanel();
                myErrorToolWindowManager.connectToProcessHandler(handler);
              }
              else {
                myErrorToolWindowManager.logProjectErrors(
                        JSLanguageCompilerResult.buildError(
                                String.format("Cannot start compiler process%s", myStartErrorMessage == null ? "" : ": " + myStartErrorMessage)
                        ),
                        true
                );
              }
            }
          }
        }, ModalityState.defaultModalityState());
      }
    });
  }

  private void startCompiler() {
    synchronized (myLock) {
      try {
        LOGGER.debug("Creating OS Handler");

        // A null handler means no process could be created, so the state becomes ERROR_OR_TIMEOUT
        // and no listener is attached.
        myProcessHandler = myCompilerProtocol.createCompilerProcessAndConnection();
        if (myProcessHandler == null) {
          myState = State.ERROR_OR_TIMEOUT;
          return;
        }

        myState = State.STARTED;

        myProcessHandler.addProcessListener(new ProcessAdapter() {
          public void onTextAvailable(ProcessEvent event, Key outputType) {
            // Process output is only logged at debug level.
            if (outputType == ProcessOutputTypes.STDERR) {
              LOGGER.debug("TS COMPILER ERROR: " + event.getText());
            }
            if (outputType == ProcessOutputTypes.STDOUT) {
              LOGGER.debug("TS COMPILER OUT: " + event.getText());
            }
          }

          @Override
          public void processTerminated(ProcessEvent event) {
            // An exit while running or starting moves to ERROR_OR_TIMEOUT, so later compiles
            // return null; DISPOSED is left as is, so the exit caused by stopCompiler does not
            // overwrite it.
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
        return;
      }
      finally {
        // Runs after the early returns too: a handler that exists while startup failed, e.g.
        // because addProcessListener threw, is torn down. myLock is reentrant, so stopCompiler may
        // take it again here.
        if (myProcessHandler != null && myState == State.ERROR_OR_TIMEOUT) {
          stopCompiler();
        }
      }
    }
  }

  @Override
  public void dispose() {
    stopCompiler();
  }

  @Nullable
  @Override
  public Future<List<JSLanguageCompilerResult>> compile(@NotNull final JSLanguageCompileInfo input) {
    return myExecutorService.submit(new Callable<List<JSLanguageCompilerResult>>() {
      @Override
      public List<JSLanguageCompilerResult> call() throws Exception {
        // Names the executor thread for logs and thread dumps.
        Thread.currentThread().setName("JS Language Compiler thread");
        try {
          // Any state but STARTED gives null, which the interface defines as an unsuccessful
          // compilation.
          if (myState != State.STARTED) {
            return null;
          }

          final long startTime = System.currentTimeMillis();

          final Object cachingKey = input.getCacheKey();
          // The cache is used only with a non-null key and when the input allows reuse given the
          // time stamps; a missing entry falls through to a real compile.
          if (cachingKey != null && input.shouldGetValueFromCache(myCompileTimeStamps)) {
            ImmutableList<JSLanguageCompilerResult> result = myCompileResults.get(cachingKey);
            if (result != null) {
              if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Used compiling cache " + input);
              }
              showErrors(result, input);
              return result;
            }
          }

          // The input updates the time stamps; a null command means nothing needs compiling, which
          // also yields null.
          JSLanguageCompilerCommand command = input.updateCompileTimeStampsAndReturnCommand(myCompileTimeStamps);
          if (command == null) {
            LOGGER.debug("Skip compiling by timestamp" + input);
            return null;
          }

          // Blocks the single executor thread for up to one minute, so every queued task waits
          // behind this compile.
          JSLanguageCompilerAnswer answer = awaitCommand(command.getCommand(), command);
          if (answer == null) {
            LOGGER.debug("There is no compiler result");
            if (cachingKey != null) {
              // Without an answer, a cached entry for this key is dropped so it is not reused
              // later.
              myCompileResults.remove(cachingKey);
            }
            return null;
          }

          // Emitted files are refreshed on a pooled thread, so rows are built without waiting for
          // the refresh.
          processEmitFilesAfterCompiling(answer);

          ImmutableList<JSLanguageCompilerResult> result = JSLanguageCompilerResult.build(answer.getElement());

          if (cachingKey != null) {
            // The input decides whether the fresh result replaces the cached one or the entry is
            // removed.
            if (input.shouldSaveValueToCache()) {
              myCompileResults.put(cachingKey, result);
            }
            else {
              myCompileResults.remove(cachingKey);
            }
          }

          showErrors(result, input);

          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Total compile time, millis: " + (System.currentTimeMillis() - startTime));
          }

          return result;
        }
        catch (Throwable err) {
          LOGGER.error(err.getMessage(), err);
          return null;
        }
      }
    });
  }

  private void showErrors(final ImmutableList<JSLanguageCompilerResult> result,
                          final JSLanguageCompileInfo input) {
    // Only inputs that ask for it update the tool window, and the update is posted to the UI
    // thread.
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

  private static void processEmitFilesAfterCompiling(JSLanguageCompilerAnswer answer) {
    JsonElement emitFiles = answer.getElement().get(JSLanguageCompilerResult.EMIT_FILES);
    // An answer without emitFiles needs no refresh; each entry is read with getAsString.
    if (emitFiles != null) {
      assert emitFiles.isJsonArray();
      final List<String> files = ContainerUtil.map(ContainerUtil.newArrayList(emitFiles.getAsJsonArray()),
                                                   new Function<JsonElement, String>() {
                                                     @Override
                                                     public String fun(JsonElement element) {
                                                       return element.getAsString();
                                                     }
                                                   });

      // Lookups and the refresh run on a pooled thread, away from the compiler executor.
      ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
        @Override
        public void run() {
          Set<VirtualFile> dirtyFiles = ContainerUtil.newHashSet();
          for (String file : files) {
            String systemIndependentName = FileUtil.toSystemIndependentName(file);
            VirtualFile path = LocalFileSystem.getInstance().findFileByPath(systemIndependentName);
            // A path the VFS does not know yet falls back to its parent directory, so a missing
            // /out/a.js gives /out; an empty parent skips the entry, and the set removes repeats.
            if (path == null) {
              String parentDir = VfsUtil.getParentDir(systemIndependentName);
              if (StringUtil.isEmpty(parentDir)) {
                continue;
              }
              path = LocalFileSystem.getInstance().findFileByPath(parentDir);
            }
            if (path != null) {
              dirtyFiles.add(path);
            }
          }
          for (VirtualFile file : dirtyFiles) {
            // Only files get the generated marker; directories are only refreshed.
            if (!file.isDirectory()) {
              file.putUserData(GENERATED_FILE_MARKER, true);
            }
          }
          // Refreshes all collected entries synchronously on this pooled thread and recursively,
          // so new files under a parent directory are found.
          VfsUtil.markDirtyAndRefresh(false, true, false, VfsUtilCore.toVirtualFileArray(dirtyFiles));
        }
      });
    }
  }

  @Override
  public void sendCommandToCompiler(@NotNull final JSLanguageCompilerCommand command) {
    // Fire-and-forget: the answer is discarded, and the command waits behind any queued compile.
    myExecutorService.submit(new Runnable() {
      @Override
      public void run() {
        awaitCommand(command.getCommand(), command);
      }
    });
  }

  /**
   * Serialises the command object with Gson, sends it and waits for the protocol's callback, which
   * stores the answer and releases the latch. It returns null on timeout, interruption or any
   * error.
   */
  private JSLanguageCompilerAnswer awaitCommand(@NotNull String command, @NotNull Object data) {
    try {
      String json = GSON.toJson(data);

      final CountDownLatch latch = new CountDownLatch(1);
      final Ref<JSLanguageCompilerAnswer> ref = new Ref<JSLanguageCompilerAnswer>();
      sendData(command, json, new JSLanguageCompilerAnswerConsumer() {
        @Override
        public void consume(JSLanguageCompilerAnswer message) {
          ref.set(message);
          latch.countDown();
        }
      });

      // The await result is ignored; after a minute without an answer the ref is still empty and
      // null is returned.
      latch.await(1, TimeUnit.MINUTES);

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Compiler answer: " + ref.get());
      }
      return ref.get();
    }
    catch (InterruptedException e) {
      // Interruption, such as from shutdownNow in stopCompiler, is logged at debug level only and
      // gives null.
      Thread.interrupted();
      LOGGER.debug(e.getMessage(), e);
    }
    catch (Throwable err) {
      LOGGER.error(err.getMessage(), err);
    }

    return null;
  }

  private void sendData(String command, String dataChunk, JSLanguageCompilerAnswerConsumer consumer) {
    myCompilerProtocol.writeWithCallback(command, dataChunk, consumer);
  }

  public void stopCompiler() {
    synchronized (myLock) {
      // Makes stopping idempotent, so dispose and a failed start can both call it.
      if (myState == State.DISPOSED) {
        return;
      }

      myState = State.DISPOSED;
      // Interrupts a running task and waits only 10 ms, so a compile may still be finishing after
      // this returns.
      myExecutorService.shutdownNow();
      try {
        myExecutorService.awaitTermination(10, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException e) {
        // ignore
      }

      myLowMemoryWatcher.stop();

      // The protocol is disposed before the process is destroyed.
      Disposer.dispose(myCompilerProtocol);

      if (myProcessHandler != null) {
        myProcessHandler.destroyProcess();
        // The tool window is disconnected later on the UI thread, because this may run off it.
        UIUtil.invokeLaterIfNeeded(new Runnable() {
          @Override
          public void run() {
            if (null != myErrorToolWindowManager) {
              myErrorToolWindowManager.disconnectFromProcessHandler();
            }
          }
        });
      }

    }
  }
}
