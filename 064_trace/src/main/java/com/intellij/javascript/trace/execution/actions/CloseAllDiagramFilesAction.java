/*
 * Closes every editor tab whose file is a dependency diagram file and leaves other open files
 * alone. The same closing code runs in two ways. From the toolbar, update enables the action only
 * while at least one such file is open. From code, execute needs only a project.
 */
package com.intellij.javascript.trace.execution.actions;

import com.intellij.icons.AllIcons;
import com.intellij.javascript.trace.TraceBundle;
import com.intellij.javascript.trace.execution.fileDependency.FileDependencyVirtualFile;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"WeakerAccess", "EmptyMethod"})
public class CloseAllDiagramFilesAction extends AnAction {
  private FileEditorManager myFileEditorManager;

  public CloseAllDiagramFilesAction(@NotNull FileEditorManager fileEditorManager) {
    super(TraceBundle.message("console.trace.toolbar.closeAllDiagrams"),
          TraceBundle.message("console.trace.toolbar.closeAllDiagrams"), AllIcons.Actions.Close);
    myFileEditorManager = fileEditorManager;
  }

  @Override
  public void update(AnActionEvent e) {
    super.update(e);
    // Open files are scanned again on each update, so the button turns off as soon as the last
    // diagram tab closes by any means.
    e.getPresentation().setEnabled(!getAllOpenedDiagramVirtualFiles(myFileEditorManager).isEmpty());
  }

  public void actionPerformed(AnActionEvent e) {
    closeFiles();
  }

  private void closeFiles() {
    // The filtered list is a separate list taken before closing starts, so closing tabs does not
    // disturb the loop.
    List<VirtualFile> diagramFiles = getAllOpenedDiagramVirtualFiles(myFileEditorManager);
    for (VirtualFile diagramFile : diagramFiles) {
      myFileEditorManager.closeFile(diagramFile);
    }
  }

  public static void execute(@NotNull final Project project) {
    // Returns without touching any editors when the project is already disposed.
    if (project.isDisposed()) return;
    FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
    new CloseAllDiagramFilesAction(fileEditorManager).closeFiles();
  }

  private static List<VirtualFile> getAllOpenedDiagramVirtualFiles(final FileEditorManager fileEditorManager) {
    // Matches by runtime type, so subclasses of the diagram file type are closed too.
    return ContainerUtil.filter(fileEditorManager.getOpenFiles(), file -> file instanceof FileDependencyVirtualFile);
  }
}
