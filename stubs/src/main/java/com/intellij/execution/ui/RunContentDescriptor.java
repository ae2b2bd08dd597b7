// Stand-in for the host: what a run shows in the Run tool window (console, process, component, name).
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public class RunContentDescriptor {
  public RunContentDescriptor(@Nullable ExecutionConsole executionConsole,
                              @Nullable ProcessHandler processHandler,
                              @Nullable JComponent component,
                              @Nullable String displayName) {
    myExecutionConsole = executionConsole;
  }

  public RunContentDescriptor(@Nullable ExecutionConsole executionConsole,
                              @Nullable ProcessHandler processHandler,
                              @Nullable JComponent component,
                              @Nullable String displayName,
                              @Nullable javax.swing.Icon icon) {
    this(executionConsole, processHandler, component, displayName);
  }

  private final ExecutionConsole myExecutionConsole;

  public @Nullable ExecutionConsole getExecutionConsole() {
    return myExecutionConsole;
  }

  /** The tab showing this run; none here, as no tool window is shown. */
  public @Nullable com.intellij.ui.content.Content getAttachedContent() {
    return null;
  }

  /** The process of the run; the stand-in keeps none. */
  public @Nullable ProcessHandler getProcessHandler() {
    return null;
  }
}
