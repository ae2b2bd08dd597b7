// Stand-in for the host: runs a change as an undoable command (runs it at once here).
package com.intellij.openapi.command;

import com.intellij.openapi.application.Result;
import com.intellij.openapi.application.RunResult;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WriteCommandAction<T> {
  protected WriteCommandAction(@Nullable Project project, PsiFile @NotNull ... files) {
  }

  protected WriteCommandAction(@Nullable Project project, @Nullable String commandName, PsiFile @NotNull ... files) {
  }

  protected abstract void run(@NotNull Result<T> result) throws Throwable;

  /** Runs the change; what it throws is kept in the result. */
  public RunResult<T> execute() {
    WriteCommandAction<T> command = this;
    return new WriteAction<T>() {
      @Override
      protected void run(@NotNull Result<T> result) throws Throwable {
        command.run(result);
      }
    }.executeSilently();
  }

  /** A command whose change returns nothing. */
  public abstract static class Simple<T> extends WriteCommandAction<T> {
    protected Simple(@Nullable Project project, PsiFile @NotNull ... files) {
      super(project, files);
    }

    protected Simple(@Nullable Project project, @Nullable String commandName, PsiFile @NotNull ... files) {
      super(project, commandName, files);
    }

    protected abstract void run() throws Throwable;

    @Override
    protected void run(@NotNull Result<T> result) throws Throwable {
      run();
    }
  }

  public static @NotNull Builder writeCommandAction(@Nullable Project project, PsiFile @NotNull ... files) {
    return new Builder();
  }

  /** A command to run: named, then run at once here. */
  public static final class Builder {
    /**
     * The name is ignored here; in the platform it names the undoable command.
     */
    public @NotNull Builder withName(@Nullable String name) {
      return this;
    }

    public @NotNull Builder withGlobalUndo() {
      return this;
    }

    public @NotNull Builder shouldRecordActionForActiveDocument(boolean value) {
      return this;
    }

    public @NotNull Builder withUndoConfirmationPolicy(@NotNull UndoConfirmationPolicy policy) {
      return this;
    }

    /**
     * Runs the action at once on the calling thread, with no write lock and no undoable command,
     * unlike the platform, which runs it as a write action inside a command.
     */
    public <E extends Throwable> void run(@NotNull com.intellij.util.ThrowableRunnable<E> action) throws E {
      action.run();
    }

    public <R, E extends Throwable> R compute(@NotNull com.intellij.openapi.util.ThrowableComputable<R, E> action) throws E {
      return action.compute();
    }
  }

  public static void runWriteCommandAction(@Nullable Project project, @NotNull Runnable runnable) {
    runnable.run();
  }

  public static void runWriteCommandAction(@Nullable Project project, @Nullable String commandName, @Nullable String groupId,
                                           @NotNull Runnable runnable, PsiFile @NotNull ... files) {
    runnable.run();
  }
}
