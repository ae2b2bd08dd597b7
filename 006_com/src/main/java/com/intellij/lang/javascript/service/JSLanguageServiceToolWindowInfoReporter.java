/*
 * Reports through the given tool window manager and the log. The name is the one passed in. Errors
 * and process text go to the log through the shared default reporter. The current error list goes
 * to the manager, which keeps its own copy.
 */
package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/** Reports a service's process and errors to its tool window; messages also go to the log. */
public class JSLanguageServiceToolWindowInfoReporter implements JSLanguageServiceQueue.ServiceInfoReporter {
  @NotNull private final Project myProject;
  @NotNull private final String myServiceName;
  @NotNull private final JSLanguageServiceToolWindowManager myManager;
  private final boolean mySetActive;

  public JSLanguageServiceToolWindowInfoReporter(@NotNull Project project,
                                                 @NotNull String serviceName,
                                                 @NotNull JSLanguageServiceToolWindowManager manager,
                                                 boolean setActive) {
    myProject = project;
    myServiceName = serviceName;
    myManager = manager;
    mySetActive = setActive;
  }

  @Override
  public @NotNull String getServiceName() {
    return myServiceName;
  }

  @Override
  public void logError(@NotNull String errorMessage) {
    // Written only to the log at warning level; the window does not show it.
    JSLanguageServiceQueue.DEFAULT_REPORTER.logError(errorMessage);
  }

  @Override
  public void setProcess(@Nullable String str) {
    // Logged at debug level only; the window is left unchanged.
    JSLanguageServiceQueue.DEFAULT_REPORTER.setProcess(str);
  }

  @Override
  public void logCurrentErrors(@NotNull List<JSAnnotationError> errors) {
    // The manager copies the list and replaces the errors it held before. Later changes to the
    // caller's list therefore do not reach the window, and passing an empty list clears the errors
    // shown.
    myManager.logCurrentErrors(errors);
  }
}
