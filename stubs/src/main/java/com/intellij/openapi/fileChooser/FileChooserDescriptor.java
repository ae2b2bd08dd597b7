// Stand-in for the host: what a file chooser lets the user pick.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;

public class FileChooserDescriptor {
  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars, boolean chooseJarsAsFiles,
                               boolean chooseJarContents, boolean chooseMultiple) {
  }

  public void validateSelectedFiles(VirtualFile[] files) throws Exception {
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
