package com.intellij.lang.javascript.buildTools.base;

import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the details of a failed task listing in a run tab, one tab per failure, and removes that tab when the buildfile's
 * tasks are listed again.
 */
public final class JsbtTaskListingFailUtil {
  private JsbtTaskListingFailUtil() {
  }

  /** Brings the failure's tab to the front, or opens one with its description. */
  public static void showError(@NotNull Project project, @NotNull JsbtTaskListFetchFail fetchFail) {
    RunContentManager runContentManager = ExecutionManager.getInstance(project).getContentManager();
    Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    RunContentDescriptor descriptor = findDescriptor(runContentManager, fetchFail);
    if (descriptor != null) {
      runContentManager.toFrontRunContent(executor, descriptor);
      return;
    }
    ConsoleView console = TextConsoleBuilderFactory.getInstance().createBuilder(project).getConsole();
    console.print(fetchFail.getDescription(), ConsoleViewContentType.ERROR_OUTPUT);
    descriptor = new RunContentDescriptor(console, null, console.getComponent(), "Failed to list tasks");
    runContentManager.showRunContent(executor, descriptor);
    fetchFail.associateWith(descriptor);
  }

  /** Removes the tab of the exception's failure, if it has one. */
  public static void hideError(@NotNull Project project, @NotNull JsbtTaskFetchException e) {
    JsbtTaskListFetchFail fetchFail = e.getFetchFail();
    if (fetchFail == null) {
      return;
    }
    RunContentManager runContentManager = ExecutionManager.getInstance(project).getContentManager();
    RunContentDescriptor descriptor = findDescriptor(runContentManager, fetchFail);
    if (descriptor != null) {
      runContentManager.removeRunContent(DefaultRunExecutor.getRunExecutorInstance(), descriptor);
    }
  }

  @Nullable
  private static RunContentDescriptor findDescriptor(@NotNull RunContentManager runContentManager, @NotNull JsbtTaskListFetchFail fetchFail) {
    for (RunContentDescriptor descriptor : runContentManager.getAllDescriptors()) {
      if (fetchFail.isAssociatedWith(descriptor)) {
        return descriptor;
      }
    }
    return null;
  }
}
