// Stand-in for the host: hands new files to version control without asking (headless: nothing is added).
package com.intellij.openapi;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface GitSilentFileAdder {
  void markFileForAdding(@NotNull VirtualFile file);

  void finish();
}
