// Stand-in for the host: more kinds of global search scopes.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public final class GlobalSearchScopes {
  private GlobalSearchScopes() {
  }

  /** The files under the directory (all levels when recursive, else only its children). */
  public static @NotNull GlobalSearchScope directoryScope(@NotNull Project project, @NotNull VirtualFile directory, boolean recursive) {
    return new GlobalSearchScope() {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        if (!recursive) return directory.equals(file.getParent());
        for (VirtualFile f = file.getParent(); f != null; f = f.getParent()) {
          if (directory.equals(f)) return true;
        }
        return false;
      }
    };
  }

  /** The files under any of the directories. */
  public static @NotNull GlobalSearchScope directoriesScope(@NotNull Project project, boolean recursive, @NotNull VirtualFile @NotNull ... directories) {
    GlobalSearchScope result = GlobalSearchScope.EMPTY_SCOPE;
    for (VirtualFile directory : directories) {
      result = result.uniteWith(directoryScope(project, directory, recursive));
    }
    return result;
  }
}
