// Stand-in for the host: makes read-only files writable (asking version control where needed); every file is writable here.
package com.intellij.openapi.vfs;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public class ReadonlyStatusHandler {
  private static final ReadonlyStatusHandler ourInstance = new ReadonlyStatusHandler();

  public static @NotNull ReadonlyStatusHandler getInstance(@NotNull Project project) {
    return ourInstance;
  }

  public @NotNull OperationStatus ensureFilesWritable(@NotNull Collection<? extends VirtualFile> files) {
    return new OperationStatus();
  }

  public static class OperationStatus {
    public boolean hasReadonlyFiles() {
      return false;
    }
  }
}
