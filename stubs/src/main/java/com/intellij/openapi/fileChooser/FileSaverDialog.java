// Stand-in for the host: a save-file dialog.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import org.jetbrains.annotations.Nullable;

public interface FileSaverDialog {
  @Nullable VirtualFileWrapper save(@Nullable VirtualFile baseDir, @Nullable String fileName);
}
