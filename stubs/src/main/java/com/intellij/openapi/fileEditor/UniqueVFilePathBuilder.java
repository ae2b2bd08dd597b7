// Stand-in for the host: builds the shortest path that tells a file apart from others of the same name; the name alone here.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class UniqueVFilePathBuilder {
  private static final UniqueVFilePathBuilder ourInstance = new UniqueVFilePathBuilder();

  public static UniqueVFilePathBuilder getInstance() {
    return ourInstance;
  }

  public @NotNull String getUniqueVirtualFilePath(@NotNull Project project, @NotNull VirtualFile file) {
    return file.getName();
  }
}
