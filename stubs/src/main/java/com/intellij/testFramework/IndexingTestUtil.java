// Stand-in for the host: the test framework's wait for the project's indexes.
package com.intellij.testFramework;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public final class IndexingTestUtil {
  private IndexingTestUtil() {
  }

  /** Blocks until indexing of the project has finished; this host indexes nothing, so it returns at once. */
  public static void waitUntilIndexesAreReady(@NotNull Project project) {
  }
}
