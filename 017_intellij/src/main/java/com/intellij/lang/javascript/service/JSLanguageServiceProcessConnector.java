/*
 * Records the process handler that the service queue connects and drops it again on disconnect.
 * The handler sits in a volatile field, so a handler set or cleared on one thread is seen by any
 * other thread that reads it. The console id and the tool window manager are fixed at
 * construction.
 */
package com.intellij.lang.javascript.service;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Joins a started service process to the console of the service's tool window named by the console id. */
public class JSLanguageServiceProcessConnector implements JSLanguageServiceQueue.ProcessConnector {
  @NotNull private final String myConsoleId;
  @NotNull private final JSLanguageServiceToolWindowManager myManager;
  /**
   * Null until connectToProcessHandler runs, and null again after disconnectFromProcessHandler.
   */
  @Nullable private volatile ProcessHandler myHandler;

  public JSLanguageServiceProcessConnector(@NotNull String consoleId, @NotNull JSLanguageServiceToolWindowManager manager) {
    myConsoleId = consoleId;
    myManager = manager;
  }

  @Override
  public void connectToProcessHandler(@NotNull ProcessHandler handler) {
    myHandler = handler;
  }

  @Override
  public void disconnectFromProcessHandler(boolean closeAssociatedConsoleView) {
    myHandler = null;
  }
}
