// Stand-in for the host: the open editors of a project (none here).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class FileEditorManager {
  private static final FileEditorManager INSTANCE = new FileEditorManager();

  public static FileEditorManager getInstance(Project project) {
    return INSTANCE;
  }

  /** The files open in editor tabs (none in the stand-in). */
  public VirtualFile @org.jetbrains.annotations.NotNull [] getOpenFiles() {
    return new VirtualFile[0];
  }

  public void closeFile(@org.jetbrains.annotations.NotNull VirtualFile file) {
  }

  /** The editors showing the file (none in the stand-in). */
  public FileEditor @org.jetbrains.annotations.NotNull [] getAllEditors(@org.jetbrains.annotations.NotNull VirtualFile file) {
    return new FileEditor[0];
  }

  public void openFile(VirtualFile file, boolean focusEditor) {
  }

  public com.intellij.openapi.editor.Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
    return null;
  }

  public @org.jetbrains.annotations.Nullable com.intellij.openapi.editor.Editor getSelectedTextEditor() {
    return null;
  }

  /** The files of the selected editors (none in the stand-in). */
  public VirtualFile @org.jetbrains.annotations.NotNull [] getSelectedFiles() {
    return VirtualFile.EMPTY_ARRAY;
  }
}
