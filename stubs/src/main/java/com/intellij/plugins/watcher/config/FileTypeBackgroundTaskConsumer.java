// Stand-in for the host: a File Watcher template offered on files of one type.
package com.intellij.plugins.watcher.config;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

public abstract class FileTypeBackgroundTaskConsumer {
  private final FileType myFileType;

  protected FileTypeBackgroundTaskConsumer(@NotNull FileType fileType) {
    myFileType = fileType;
  }

  public @NotNull FileType getFileType() {
    return myFileType;
  }

  /** Offered on files whose extension is the type's default one. */
  public boolean isAvailable(@NotNull VirtualFile file, @NotNull EnvironmentVariablesData data) {
    return myFileType.getDefaultExtension().equals(file.getExtension());
  }

  public abstract @NotNull TaskOptions getOptionsTemplate();

  public void additionalConfiguration(@NotNull Project project, @Nullable PsiFile file, @NotNull TaskOptions options) {
  }

  /** The executable of this name on the PATH, or the bare name when none is found. */
  public static @NotNull String findExecutableInPath(@NotNull String name) {
    String path = System.getenv("PATH");
    if (path != null) {
      for (String dir : path.split(File.pathSeparator)) {
        File file = new File(dir, name);
        if (file.isFile() && file.canExecute()) return file.getPath();
      }
    }
    return name;
  }
}
