// Stand-in for the host: the files a project has open in editor tabs (a project service; no editor is drawn here).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class FileEditorManager {
  private final java.util.Set<VirtualFile> myOpenFiles = new java.util.LinkedHashSet<>();
  private VirtualFile mySelectedFile;

  public static FileEditorManager getInstance(Project project) {
    return project.getService(FileEditorManager.class);
  }

  /** The files open in editor tabs, in the order they were opened. */
  public synchronized VirtualFile @org.jetbrains.annotations.NotNull [] getOpenFiles() {
    return myOpenFiles.toArray(VirtualFile.EMPTY_ARRAY);
  }

  /** Closes the file's tab; when it was the selected one, the last opened of the others is selected. */
  public synchronized void closeFile(@org.jetbrains.annotations.NotNull VirtualFile file) {
    myOpenFiles.remove(file);
    if (file.equals(mySelectedFile)) mySelectedFile = myOpenFiles.stream().reduce((first, second) -> second).orElse(null);
  }

  /** The editors showing the file (none in the stand-in). */
  public FileEditor @org.jetbrains.annotations.NotNull [] getAllEditors(@org.jetbrains.annotations.NotNull VirtualFile file) {
    return new FileEditor[0];
  }

  /** Opens the file in a tab (if it is not open yet) and selects it. */
  public synchronized void openFile(VirtualFile file, boolean focusEditor) {
    myOpenFiles.add(file);
    mySelectedFile = file;
  }

  /** Opens the descriptor's file as openFile does; no editor is drawn here, so none is answered. */
  public com.intellij.openapi.editor.Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
    openFile(descriptor.getFile(), focusEditor);
    return null;
  }

  public @org.jetbrains.annotations.Nullable com.intellij.openapi.editor.Editor getSelectedTextEditor() {
    return null;
  }

  /** The file of the selected tab, the last one opened. */
  public synchronized VirtualFile @org.jetbrains.annotations.NotNull [] getSelectedFiles() {
    return mySelectedFile == null ? VirtualFile.EMPTY_ARRAY : new VirtualFile[]{mySelectedFile};
  }
}
