// Stand-in for the host: helpers for scripting libraries.
package com.intellij.webcore.libraries;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public final class ScriptingLibraryUtil {
  private ScriptingLibraryUtil() {
  }

  /** Tells the host which mappings serve JavaScript libraries: nothing listens here. */
  public static void registerJSLibraryMappings(@NotNull Project project, @NotNull ScriptingLibraryMappings mappings) {
  }

  /** The scope of these files and of everything under those that are directories. */
  public static @NotNull GlobalSearchScope getFilesAndDirectoriesScope(@NotNull Project project, @NotNull Collection<VirtualFile> files) {
    return new GlobalSearchScope() {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        for (VirtualFile root : files) {
          if (root.equals(file) || root.isDirectory() && com.intellij.openapi.vfs.VfsUtilCore.isAncestor(root, file, false)) return true;
        }
        return false;
      }
    };
  }
}
