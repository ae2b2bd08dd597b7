package com.intellij.lang.javascript.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * The queue of commands sent to one language service process, and the constants its users share.
 */
public interface JSLanguageServiceQueue extends JSLanguageServiceExecutor {
  Logger LOGGER = Holder.LOGGER;

  /** Turns requests and initial states into the JSON lines the service reads. */
  Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

  /** Set to TRUE on files that the service generated itself, so they are never sent back to it. */
  Key<Boolean> GENERATED_FILE_MARKER = Holder.GENERATED_FILE_MARKER;

  /** Reports to the log only. */
  ServiceInfoReporter DEFAULT_REPORTER = new ServiceInfoReporter() {
    @Override
    public @NotNull String getServiceName() {
      return "Language service";
    }

    @Override
    public void logError(@NotNull String errorMessage) {
      LOGGER.warn(errorMessage);
    }

    @Override
    public void setProcess(@Nullable String str) {
      LOGGER.debug("Process: " + str);
    }

    @Override
    public void logCurrentErrors(@NotNull List<JSAnnotationError> errors) {
      for (JSAnnotationError error : errors) {
        LOGGER.debug(error.getDescription());
      }
    }
  };

  /** Sends the command and hands its answer to the processor; null when the command could not be queued. */
  @Nullable
  <T> Future<T> execute(@NotNull JSLanguageServiceCommand command, @NotNull JSLanguageServiceCommandProcessor<T> processor);

  /** Sends the command without waiting; the consumer, if any, gets the answer. */
  void executeNoBlocking(@NotNull JSLanguageServiceCommand command, @Nullable com.intellij.util.Consumer<JSLanguageServiceAnswer> consumer);

  /** Usable while neither stopped nor failed. */
  @Override
  default boolean isValid() {
    State state = getState();
    return state != State.DISPOSED && state != State.ERROR_OR_TIMEOUT;
  }

  /** Runs the task off the calling thread. */
  @Override
  default <T> Future<T> submit(@Nullable String message, Callable<? extends T> task) {
    Callable<T> callable = task::call;
    return com.intellij.openapi.application.ApplicationManager.getApplication().executeOnPooledThread(callable);
  }

  final class Holder {
    public static final Logger LOGGER = Logger.getInstance(JSLanguageServiceQueue.class);
    public static final Key<Boolean> GENERATED_FILE_MARKER = Key.create("js.language.service.generated.file");

    private Holder() {
    }
  }

  /** Where a service tells the user about its process and the errors it found. */
  interface ServiceInfoReporter {
    @NotNull String getServiceName();

    void logError(@NotNull String errorMessage);

    void setProcess(@Nullable String str);

    void logCurrentErrors(@NotNull List<JSAnnotationError> errors);
  }

  /** Joins a started service process to the console that shows its output. */
  interface ProcessConnector {
    void connectToProcessHandler(@NotNull ProcessHandler handler);

    void disconnectFromProcessHandler(boolean closeAssociatedConsoleView);

    /** Disconnects and leaves the console open. */
    default void disconnectFromProcessHandler() {
      disconnectFromProcessHandler(false);
    }
  }
}
