// Stand-in for the host: makes file dialogs (here the dialog is always cancelled).
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;

public class FileChooserFactory {
  private static final FileChooserFactory INSTANCE = new FileChooserFactory();

  public static FileChooserFactory getInstance() {
    return INSTANCE;
  }

  public FileSaverDialog createSaveFileDialog(FileSaverDescriptor descriptor, Project project) {
    return (baseDir, fileName) -> null;
  }
}
