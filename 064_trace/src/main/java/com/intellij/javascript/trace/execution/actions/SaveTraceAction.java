/*
 * Asks the trace session to save the current trace in a background task, then hands the saved file
 * to ShowFilePathAction.openFile. A semaphore is raised before the task starts. The task blocks on
 * it after requesting the save, until the session's callback has opened the file and released it.
 */
package com.intellij.javascript.trace.execution.actions;

import com.intellij.ide.actions.ShowFilePathAction;
import com.intellij.javascript.trace.TraceBundle;
import com.intellij.javascript.trace.execution.common.TraceSavedHandler;
import com.intellij.javascript.trace.execution.common.TraceSession;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.util.concurrency.Semaphore;

import icons.SpyJSIcons;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class SaveTraceAction extends AnAction {
  private TraceSession mySession;

  public SaveTraceAction(@NotNull TraceSession session) {
    super(TraceBundle.message("console.trace.toolbar.saveTrace"), TraceBundle.message("console.trace.toolbar.saveTrace"),
          SpyJSIcons.SaveTrace);
    mySession = session;
  }

  @Override
  public void update(AnActionEvent e) {
    // Greyed out for sessions that were loaded from a file or are not running; otherwise the
    // presentation is left untouched.
    if (mySession.isLoaded() || !mySession.isRunning()) {
      e.getPresentation().setEnabled(false);
    }
  }

  public void actionPerformed(AnActionEvent e) {
    final Semaphore semaphore = new Semaphore();
    TraceSavedHandler saved = new TraceSavedHandler() {
      @Override
      public void traceSaved(@NotNull String filename) {
        // The finally block lets the waiting task finish even if opening the file throws.
        try {
          ShowFilePathAction.openFile(new File(filename));
        }
        finally {
          semaphore.up();
        }
      }
    };
    // Raised before queuing, so waitFor cannot return until traceSaved runs.
    semaphore.down();
    ProgressManager.getInstance().run(new Task.Backgroundable(getEventProject(e),
                                                              TraceBundle.message("console.trace.toolbar.saving"), false) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        indicator.setIndeterminate(true);
        mySession.saveTrace(saved);
        // Blocks the background thread, keeping the progress indicator visible until the session
        // reports the saved file name.
        semaphore.waitFor();
      }
    });
  }
}
