// Stand-in for the host: a file chooser dialog.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileChooserDialog {
  VirtualFile @NotNull [] choose(@Nullable Project project, VirtualFile @NotNull ... toSelect);
}
