package com.intellij.lang.javascript.service.ui;

import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The tool window of a language service: its console and the panel of the errors it reported. The host here
 * shows no tool windows, so the window is only set up on request and keeps the errors last reported.
 */
public class JSLanguageServiceToolWindowManager {
  @NotNull private final Project myProject;
  private volatile boolean myInitialized;
  private volatile List<JSAnnotationError> myErrors = new ArrayList<>();

  public JSLanguageServiceToolWindowManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  /** Sets the window up the first time the condition holds. */
  public void lazyInit(@NotNull Condition<Object> shouldInit) {
    if (!myInitialized && shouldInit.value(myProject)) {
      myInitialized = true;
    }
  }

  public void logCurrentErrors(@NotNull List<JSAnnotationError> errors) {
    myErrors = new ArrayList<>(errors);
  }

  public void cleanErrorsPanel() {
    myErrors = new ArrayList<>();
  }

  /** Closes the window; it is set up again on the next lazyInit. */
  public void resetToolWindow() {
    cleanErrorsPanel();
    myInitialized = false;
  }

  /** Clears what the window shows but keeps it. */
  public void partiallyResetToolWindow() {
    cleanErrorsPanel();
  }
}
