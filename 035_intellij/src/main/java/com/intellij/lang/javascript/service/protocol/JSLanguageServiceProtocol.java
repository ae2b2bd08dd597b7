package com.intellij.lang.javascript.service.protocol;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The connection to a language service process: how commands are sent to it and answers read back. */
public interface JSLanguageServiceProtocol extends Disposable {
  /** Starts the process and waits until it is ready; null when it could not be started (see getInitializeError). */
  @Nullable
  ProcessHandler connect() throws Exception;

  @Nullable
  String getInitializeError();

  /** Sends one command; the answer goes to the consumer. Returns a token that cancelCommand takes. */
  Object sendCommand(@NotNull JSLanguageServiceCommand command,
                     @NotNull JSLanguageServiceObject data,
                     @Nullable JSLanguageServiceAnswerConsumer resultConsumer) throws Exception;

  /** Forgets the consumer of the command sent with this token; its answer is then dropped. */
  void cancelCommand(Object cancellationToken);
}
