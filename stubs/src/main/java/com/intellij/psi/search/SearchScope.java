// Stand-in for the host: a set of files to search in.
package com.intellij.psi.search;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public abstract class SearchScope {
  /**
   * Any file is inside by default here; in IntelliJ contains is abstract.
   */
  public boolean contains(@NotNull VirtualFile file) {
    return true;
  }

  public @NotNull String getDisplayName() {
    return "scope";
  }

  /** Files in both scopes. */
  public @NotNull SearchScope intersectWith(@NotNull SearchScope scope) {
    SearchScope self = this;
    return new SearchScope() {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return self.contains(file) && scope.contains(file);
      }
    };
  }

  public static boolean isEmptyScope(@NotNull SearchScope scope) {
    return scope == GlobalSearchScope.EMPTY_SCOPE;
  }

  /** Files in either scope. */
  public @NotNull SearchScope union(@NotNull SearchScope scope) {
    SearchScope self = this;
    return new SearchScope() {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return self.contains(file) || scope.contains(file);
      }
    };
  }
}
