// Stand-in for the host: shows a process in a console of the Run tool window; no window is shown here.
package com.intellij.execution;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class RunContentExecutor implements Disposable {
  private final Project myProject;
  private final ProcessHandler myProcess;
  private final List<Filter> myFilters = new ArrayList<>();

  public RunContentExecutor(@NotNull Project project, @NotNull ProcessHandler process) {
    myProject = project;
    myProcess = process;
  }

  public @NotNull RunContentExecutor withFilter(@NotNull Filter filter) {
    myFilters.add(filter);
    return this;
  }

  public @NotNull RunContentExecutor withActivateToolWindow(boolean activateToolWindow) {
    return this;
  }

  /** Starts the process's notifications; the console it would fill is not shown. */
  public void run() {
    myProcess.startNotify();
  }

  @Override
  public void dispose() {
  }
}
