package com.intellij.lang.javascript.compiler.protocol;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** How the IDE talks to an external compiler process: starting it, and sending a command whose answer goes to a consumer. */
public interface JSLanguageCompilerProtocol extends Disposable {
  /** Starts the process and connects to it; null when it could not be started (see {@link #getInitializeError()}). */
  @Nullable
  ProcessHandler createCompilerProcessAndConnection() throws Exception;

  /** Sends the JSON data of a command; the answer naming the same command goes to the consumer. */
  void writeWithCallback(@NotNull String command, @NotNull String data, @NotNull JSLanguageCompilerAnswerConsumer callable);

  /** Why the last start failed; null when it did not. */
  @Nullable
  String getInitializeError();
}
