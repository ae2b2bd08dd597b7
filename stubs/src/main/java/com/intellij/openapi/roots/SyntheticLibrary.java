// Stand-in for the host: a library a plug-in adds to a project without an order entry.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public abstract class SyntheticLibrary {
  private final String myComparisonId;

  protected SyntheticLibrary(@Nullable String comparisonId, @Nullable ExcludeFileCondition excludeCondition) {
    myComparisonId = comparisonId;
  }

  public abstract @NotNull Collection<VirtualFile> getSourceRoots();

  @Override
  public abstract boolean equals(Object o);

  @Override
  public abstract int hashCode();

  @FunctionalInterface
  public interface ExcludeFileCondition {
    boolean shouldExclude(boolean isDir, @NotNull String filename);
  }

  public boolean contains(@NotNull VirtualFile file) {
    for (VirtualFile root : getSourceRoots()) {
      if (com.intellij.openapi.vfs.VfsUtilCore.isAncestor(root, file, false)) return true;
    }
    return false;
  }
}
