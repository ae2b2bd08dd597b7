// Stand-in for the host: what a file chooser lets the user pick.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;

public class FileChooserDescriptor {
  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars, boolean chooseJarsAsFiles,
                               boolean chooseJarContents, boolean chooseMultiple) {
  }

  public void validateSelectedFiles(VirtualFile[] files) throws Exception {
  }

  /** Whether the file may be chosen: any file here. */
  public boolean isFileSelectable(VirtualFile file) {
    return file != null;
  }

  /** Whether the chooser shows the file: any file here. */
  public boolean isFileVisible(VirtualFile file, boolean showHiddenFiles) {
    return file != null;
  }

  /** Sets the chooser's title (no dialog shows it here). */
  public void setTitle(@org.jetbrains.annotations.Nullable String title) {
  }

  public FileChooserDescriptor withTitle(@org.jetbrains.annotations.Nullable String title) {
    return this;
  }

  public FileChooserDescriptor withShowHiddenFiles(boolean showHiddenFiles) {
    return this;
  }

  public FileChooserDescriptor withFileFilter(com.intellij.openapi.util.Condition<? super VirtualFile> filter) {
    return this;
  }
}
