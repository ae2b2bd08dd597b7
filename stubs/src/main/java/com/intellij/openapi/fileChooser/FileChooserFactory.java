// Stand-in for the host: makes file dialogs (here the dialog is always cancelled).
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;

public class FileChooserFactory {
  private static final FileChooserFactory INSTANCE = new FileChooserFactory();

  public static FileChooserFactory getInstance() {
    return INSTANCE;
  }

  /** Completes paths typed in the field (no completion here). */
  public void installFileCompletion(@org.jetbrains.annotations.NotNull javax.swing.JTextField field,
                                    @org.jetbrains.annotations.NotNull FileChooserDescriptor descriptor,
                                    boolean showHidden, @org.jetbrains.annotations.Nullable com.intellij.openapi.Disposable parent) {
  }

  public FileChooserDialog createFileChooser(@org.jetbrains.annotations.NotNull FileChooserDescriptor descriptor,
                                             @org.jetbrains.annotations.Nullable Project project,
                                             @org.jetbrains.annotations.Nullable java.awt.Component parent) {
    // Unlike the host, which shows a chooser, this dialog always answers no files, as if
    // cancelled.
    return (p, toSelect) -> com.intellij.openapi.vfs.VirtualFile.EMPTY_ARRAY;
  }

  public FileSaverDialog createSaveFileDialog(FileSaverDescriptor descriptor, Project project) {
    // Likewise it always answers null instead of asking where to save.
    return (baseDir, fileName) -> null;
  }
}
