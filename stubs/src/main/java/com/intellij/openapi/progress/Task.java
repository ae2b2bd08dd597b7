// Stand-in for the host: a task run with progress; headless, queue() runs it at once.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Task {
  protected final Project myProject;
  protected String myTitle;

  protected Task(@Nullable Project project, @NotNull String title) {
    myProject = project;
    myTitle = title;
  }

  public abstract void run(@NotNull ProgressIndicator indicator);

  public void queue() {
    try {
      run(new ProgressIndicator() { });
      onSuccess();
    }
    finally {
      onFinished();
    }
  }

  /** Called after run ends, whether it succeeded, threw or was cancelled. */
  public void onFinished() {
  }

  /** Called after run ends without being cancelled. */
  public void onSuccess() {
  }

  /** Called when the run is cancelled. */
  public void onCancel() {
  }

  /** The text of the cancel button; there is none here. */
  public @NotNull Task setCancelText(String cancelText) {
    return this;
  }

  public abstract static class Backgroundable extends Task {
    private final boolean myCanBeCancelled;

    public Backgroundable(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
      super(project, title);
      myCanBeCancelled = canBeCancelled;
    }

    public Backgroundable(@Nullable Project project, @NotNull String title, boolean canBeCancelled,
                          @Nullable PerformInBackgroundOption backgroundOption) {
      this(project, title, canBeCancelled);
    }

    public Backgroundable(@Nullable Project project, @NotNull String title) {
      this(project, title, true);
    }
  }

  public @Nullable Project getProject() {
    return myProject;
  }

  public abstract static class Modal extends Task {
    public Modal(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
      super(project, title);
    }
  }
}
