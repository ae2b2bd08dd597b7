/*
 * Adds command sending on top of the lazily created executor, narrows it to JSLanguageServiceQueue
 * by casts, and keeps a replaceable default reporter. Both sendCommand forms get the queue through
 * getProcess, which may create it, and do nothing when none is available.
 */
package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.linter.LinterLanguageServiceClient;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand;
import com.intellij.openapi.project.Project;

import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSLanguageServiceBase extends JSAsyncLanguageServiceBase implements LinterLanguageServiceClient {

  @NotNull
  protected volatile JSLanguageServiceQueue.ServiceInfoReporter myDefaultReporter = createDefaultReporter();

  public JSLanguageServiceBase(@NotNull Project project) {
    super(project);
  }

  public JSLanguageServiceBase(@NotNull Project project, @NotNull String consoleId) {
    super(project, consoleId);
  }

  @Nullable
  public final <T> Future<T> sendCommand(@NotNull JSLanguageServiceSimpleCommand command, @NotNull JSLanguageServiceCommandProcessor<T> processor) {
    final JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return null;
    }
    else {
      return process.execute(command, processor);
    }
  }

  /**
   * Fire-and-forget: passes no processor and does not wait for a result.
   */
  public final void sendCommand(@NotNull JSLanguageServiceSimpleCommand command) {
    final JSLanguageServiceQueue process = getProcess();
    if (process == null) {
      return;
    }
    else {
      process.executeNoBlocking(command, null);
    }
  }

  @Override
  @Nullable
  protected abstract JSLanguageServiceQueue createLanguageServiceQueue();

  @Override
  @Nullable
  protected JSLanguageServiceQueue getProcess() {
    // The cast relies on the stored executor being a JSLanguageServiceQueue, the type that
    // createLanguageServiceQueue returns.
    return (JSLanguageServiceQueue)super.getProcess();
  }

  @Override
  protected JSLanguageServiceQueue getLSProcess() {
    return (JSLanguageServiceQueue)super.getLSProcess();
  }

  @Override
  public final boolean isServiceCreated() {
    return myService != null;
  }

  @Override
  @Nullable
  public String getServiceCreationError() {
    // Null when no executor exists; otherwise the start error the executor reports.
    final JSLanguageServiceExecutor service = myService;
    return service == null ? null : service.getStartErrorMessage();
  }

  @NotNull
  public final JSLanguageServiceQueue.ServiceInfoReporter getDefaultReporter() {
    return myDefaultReporter;
  }

  public final void setDefaultReporter(@NotNull JSLanguageServiceQueue.ServiceInfoReporter defaultReporter) {
    myDefaultReporter = defaultReporter;
  }
}
