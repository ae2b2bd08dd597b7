// Stand-in for the host: finds the project's files a test runner's file path may mean.
package com.intellij.execution.testframework.sm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public final class TestsLocationProviderUtil {
  private TestsLocationProviderUtil() {
  }

  /** The files of the project at or ending with this path; this host's projects index no files. */
  public static @NotNull List<VirtualFile> findSuitableFilesFor(@NotNull String filePath, @NotNull Project project) {
    return Collections.emptyList();
  }
}
