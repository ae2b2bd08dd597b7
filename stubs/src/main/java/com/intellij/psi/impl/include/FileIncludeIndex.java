// Stand-in for the host: the include index (the paths each file includes); no index is kept here, so a file includes nothing.
package com.intellij.psi.impl.include;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public final class FileIncludeIndex {
  private FileIncludeIndex() {
  }

  public static @NotNull List<FileIncludeInfo> getIncludes(@NotNull VirtualFile file, @NotNull Project project) {
    return Collections.emptyList();
  }

  public static @NotNull List<FileIncludeInfo> getIncludes(@NotNull VirtualFile file, @NotNull GlobalSearchScope scope) {
    return Collections.emptyList();
  }
}
