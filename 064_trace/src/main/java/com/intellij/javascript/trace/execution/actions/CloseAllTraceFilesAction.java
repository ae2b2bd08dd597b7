/*
 * Closes every editor tab whose file is a trace file and leaves other files open. The toolbar path
 * enables the action only while such a tab exists. The static execute path builds a throwaway
 * instance from a project's editor manager and runs the same closing code.
 */
package com.intellij.javascript.trace.execution.actions;

import com.intellij.javascript.trace.TraceBundle;
import com.intellij.javascript.trace.execution.common.TraceVirtualFile;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import icons.SpyJSIcons;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"WeakerAccess", "EmptyMethod"})
public class CloseAllTraceFilesAction extends AnAction {
  private FileEditorManager myFileEditorManager;

  public CloseAllTraceFilesAction(@NotNull FileEditorManager fileEditorManager) {
    super(TraceBundle.message("console.trace.toolbar.closeAll"), TraceBundle.message("console.trace.toolbar.closeAll"),
          SpyJSIcons.Close_sessionStop);
    myFileEditorManager = fileEditorManager;
  }

  @Override
  public void update(AnActionEvent e) {
    super.update(e);
    // Checks the currently open files on each update, so the button greys out once no trace tab
    // remains.
    e.getPresentation().setEnabled(!getAllOpenedTraceVirtualFiles(myFileEditorManager).isEmpty());
  }

  public void actionPerformed(AnActionEvent e) {
    closeFiles();
  }

  private void closeFiles() {
    // Iterates over a filtered list built before any file is closed, not over the manager's live
    // set.
    List<VirtualFile> traceFiles = getAllOpenedTraceVirtualFiles(myFileEditorManager);
    for (VirtualFile traceFile : traceFiles) {
      myFileEditorManager.closeFile(traceFile);
    }
  }

  public static void execute(@NotNull final Project project) {
    // Does nothing for a disposed project instead of asking it for an editor manager.
    if (project.isDisposed()) return;
    FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
    new CloseAllTraceFilesAction(fileEditorManager).closeFiles();
  }

  private static List<VirtualFile> getAllOpenedTraceVirtualFiles(final FileEditorManager fileEditorManager) {
    // Any subclass of the trace file type also counts as a trace file here.
    return ContainerUtil.filter(fileEditorManager.getOpenFiles(), file -> file instanceof TraceVirtualFile);
  }
}
