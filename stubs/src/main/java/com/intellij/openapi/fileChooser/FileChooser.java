// Stand-in for the host: lets the user choose files in a dialog (no dialog here: nothing is chosen).
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FileChooser {
  private FileChooser() {
  }

  public static @Nullable VirtualFile chooseFile(@NotNull FileChooserDescriptor descriptor, @Nullable Project project,
                                                 @Nullable VirtualFile toSelect) {
    return null;
  }

  public static @Nullable VirtualFile chooseFile(@NotNull FileChooserDescriptor descriptor, @Nullable java.awt.Component parent,
                                                 @Nullable Project project, @Nullable VirtualFile toSelect) {
    return null;
  }
}
