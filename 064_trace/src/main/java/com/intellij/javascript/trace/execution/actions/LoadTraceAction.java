/*
 * Lets the user pick a saved trace from disk and asks the session to load it in a background task.
 * The task stays active until the session reports that loading is complete. A semaphore links the
 * session's callback to the task. It is raised before the task starts, the task blocks on it after
 * requesting the load, and the callback releases it after running the completion runnable passed
 * to the constructor.
 */
package com.intellij.javascript.trace.execution.actions;

import com.intellij.javascript.trace.TraceBundle;
import com.intellij.javascript.trace.execution.common.TraceLoadedHandler;
import com.intellij.javascript.trace.execution.common.TraceSession;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDialog;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.Semaphore;

import icons.SpyJSIcons;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"WeakerAccess", "EmptyMethod"})
public class LoadTraceAction extends AnAction {
  private TraceSession mySession;
  private Runnable myLoaded;

  public LoadTraceAction(@NotNull TraceSession session, @NotNull Runnable loaded) {
    super(TraceBundle.message("console.trace.toolbar.loadTrace"), TraceBundle.message("console.trace.toolbar.loadTrace"),
          SpyJSIcons.LoadTrace);
    mySession = session;
    myLoaded = loaded;
  }

  @Override
  public void update(AnActionEvent e) {
    // While the session is not running the action is greyed out; otherwise the presentation is
    // left as it is.
    if (!mySession.isRunning()) {
      e.getPresentation().setEnabled(false);
    }
  }

  public void actionPerformed(@NotNull AnActionEvent e) {
    // The descriptor allows single files and archives with multiple selection off, and the dialog
    // is created without a parent component or project.
    FileChooserDialog fileDialog = FileChooserFactory.getInstance().createFileChooser(
      new FileChooserDescriptor(true, false, true, false, false, false).withTitle(
        TraceBundle.message("console.trace.toolbar.loadTrace.fileChooser.title")), null, null);
    VirtualFile[] files = fileDialog.choose(null);
    // Cancelling yields an empty array, which skips loading entirely.
    if (files.length == 1) {
      final Semaphore semaphore = new Semaphore();
      TraceLoadedHandler loaded = new TraceLoadedHandler() {
        @Override
        public void traceLoaded(@NotNull String traceId) {
          // The finally block releases the waiting task even if the completion runnable throws.
          try {
            myLoaded.run();
          }
          finally {
            semaphore.up();
          }
        }
      };

      // Raised before the task is queued, so waitFor inside the task cannot return before the load
      // callback fires.
      semaphore.down();
      ProgressManager.getInstance().run(new Task.Backgroundable(getEventProject(e),
                                                                TraceBundle.message("console.trace.toolbar.loading"), false) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          indicator.setIndeterminate(true);
          // An archive root's path ends in "!/", which is trimmed so the session gets a plain file
          // path; for example /home/u/t.zip!/ becomes /home/u/t.zip.
          mySession.loadTrace(StringUtil.trimEnd(files[0].getPath(), "!/"), loaded);
          // Keeps the background task and its progress indicator alive until the session reports
          // the trace as loaded.
          semaphore.waitFor();
        }
      });
    }
  }
}
