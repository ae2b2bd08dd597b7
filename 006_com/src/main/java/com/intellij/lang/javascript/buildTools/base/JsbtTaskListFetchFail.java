package com.intellij.lang.javascript.buildTools.base;

import com.intellij.execution.ui.RunContentDescriptor;

import org.jetbrains.annotations.NotNull;

/**
 * The details of a task listing whose external process failed: its description (message, command line and output), shown
 * in a run tab that is matched back to the failure.
 */
public interface JsbtTaskListFetchFail {
  @NotNull
  String getDescription();

  void associateWith(@NotNull RunContentDescriptor descriptor);

  boolean isAssociatedWith(@NotNull RunContentDescriptor descriptor);
}
