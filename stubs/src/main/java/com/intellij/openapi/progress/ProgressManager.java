// Stand-in for the host: the progress manager; nothing is ever cancelled here.
package com.intellij.openapi.progress;

public class ProgressManager {
  private static final ProgressManager ourInstance = new ProgressManager();

  public static ProgressManager getInstance() {
    return ourInstance;
  }

  public static void checkCanceled() {
  }

  public boolean hasModalProgressIndicator() {
    return false;
  }

  public void run(@org.jetbrains.annotations.NotNull Task task) {
    task.run(new ProgressIndicator() { });
  }

  /** No task is running with progress here. */
  public ProgressIndicator getProgressIndicator() {
    return null;
  }

  public boolean hasProgressIndicator() {
    return getProgressIndicator() != null;
  }

  public <T, E extends Exception> T runProcessWithProgressSynchronously(com.intellij.openapi.util.ThrowableComputable<T, E> process,
                                                                       String progressTitle, boolean canBeCanceled,
                                                                       com.intellij.openapi.project.Project project) throws E {
    return process.compute();
  }

  /** Runs the process on this thread; true as it is never cancelled here. */
  public boolean runProcessWithProgressSynchronously(@org.jetbrains.annotations.NotNull Runnable process, String progressTitle,
                                                     boolean canBeCanceled, com.intellij.openapi.project.Project project) {
    process.run();
    return true;
  }

  /** Runs the computation on this thread under the indicator. */
  public <T> T runProcess(@org.jetbrains.annotations.NotNull com.intellij.openapi.util.Computable<T> process, ProgressIndicator indicator) {
    return process.compute();
  }

  public static void progress(String text) {
  }

  /** Runs the section on this thread (nothing is cancelled here anyway). */
  public void executeNonCancelableSection(@org.jetbrains.annotations.NotNull Runnable runnable) {
    runnable.run();
  }

  /** Runs the process on this thread under the indicator. */
  public void runProcess(@org.jetbrains.annotations.NotNull Runnable process, @org.jetbrains.annotations.Nullable ProgressIndicator indicator) {
    process.run();
  }
}
