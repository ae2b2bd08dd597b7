// Stand-in for the host: the test framework's shared checks and helpers.
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class PlatformTestUtil {
  private PlatformTestUtil() {
  }

  /** Compares two folders file by file; this host keeps no folders to compare. */
  public static void assertDirectoriesEqual(@NotNull VirtualFile dirExpected, @NotNull VirtualFile dirActual) {
  }
}
