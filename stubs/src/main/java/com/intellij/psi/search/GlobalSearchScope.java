// Stand-in for the host: a project-wide set of files to search in.
package com.intellij.psi.search;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class GlobalSearchScope extends SearchScope {
  public static final GlobalSearchScope EMPTY_SCOPE = new GlobalSearchScope() {
    @Override
    public boolean contains(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
      return false;
    }
  };

  private static GlobalSearchScope all() {
    return new GlobalSearchScope() { };
  }

  /** Every file, in the project's scope. */
  public static @NotNull GlobalSearchScope allScope(@NotNull Project project) {
    return new GlobalSearchScope() {
      @Override
      public @org.jetbrains.annotations.Nullable Project getProject() {
        return project;
      }
    };
  }

  /** The files under the project's base directory (every file for a project without one, as the default project). */
  public static @NotNull GlobalSearchScope projectScope(@NotNull Project project) {
    String base = project.getBasePath();
    return base == null ? all() : new GlobalSearchScope() {
      @Override
      public boolean contains(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
        return file.isInLocalFileSystem() && (file.getPath().equals(base) || file.getPath().startsWith(base + "/"));
      }

      @Override
      public @org.jetbrains.annotations.Nullable Project getProject() {
        return project;
      }
    };
  }

  /**
   * Unlike IntelliJ, which keeps to the module, these module scopes hold every file here.
   */
  public static @NotNull GlobalSearchScope moduleScope(@NotNull Module module) {
    return all();
  }

  public static @NotNull GlobalSearchScope moduleWithDependenciesAndLibrariesScope(@NotNull Module module) {
    return all();
  }

  public static @NotNull GlobalSearchScope moduleRuntimeScope(@NotNull Module module, boolean includeTests) {
    return all();
  }

  /**
   * Every file here, not only the given one as in IntelliJ.
   */
  public static @NotNull GlobalSearchScope fileScope(@NotNull com.intellij.psi.PsiFile file) {
    return all();
  }

  /** Files in both scopes. */
  public @NotNull GlobalSearchScope intersectWith(@NotNull GlobalSearchScope scope) {
    GlobalSearchScope self = this;
    // Unlike IntelliJ, the result here has no project, so its getProject gives null.
    return new GlobalSearchScope() {
      @Override
      public boolean contains(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
        return self.contains(file) && scope.contains(file);
      }
    };
  }

  /** Which of two files comes first; 0 when neither. */
  public int compare(@NotNull com.intellij.openapi.vfs.VirtualFile file1, @NotNull com.intellij.openapi.vfs.VirtualFile file2) {
    return 0;
  }

  public boolean isSearchInModuleContent(@NotNull Module aModule) {
    return true;
  }

  public boolean isSearchInLibraries() {
    return true;
  }

  /** Files in either scope. */
  @Override
  public @NotNull GlobalSearchScope union(@NotNull SearchScope scope) {
    GlobalSearchScope self = this;
    return new GlobalSearchScope() {
      @Override
      public boolean contains(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
        return self.contains(file) || scope.contains(file);
      }
    };
  }

  /**
   * The argument is ignored here, unlike IntelliJ, which unites the two scopes.
   */
  public @NotNull GlobalSearchScope uniteWith(@NotNull GlobalSearchScope scope) {
    return this;
  }

  public static @NotNull GlobalSearchScope filesScope(@NotNull Project project, @NotNull java.util.Collection<? extends com.intellij.openapi.vfs.VirtualFile> files) {
    return new GlobalSearchScope() {
      @Override
      public boolean contains(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
        return files.contains(file);
      }
    };
  }

  /** A scope of exactly the given files. */
  public static class FilesScope extends GlobalSearchScope {
    private final java.util.Collection<? extends com.intellij.openapi.vfs.VirtualFile> myFiles;

    /**
     * The project is ignored, so getProject gives null here, unlike IntelliJ.
     */
    public FilesScope(@org.jetbrains.annotations.Nullable Project project, @NotNull java.util.Collection<? extends com.intellij.openapi.vfs.VirtualFile> files) {
      myFiles = files;
    }

    @Override
    public boolean contains(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
      return myFiles.contains(file);
    }
  }

  public static @NotNull GlobalSearchScope getScopeRestrictedByFileTypes(@NotNull GlobalSearchScope scope,
                                                                      com.intellij.openapi.fileTypes.FileType @NotNull ... fileTypes) {
    // The scope comes back unrestricted here, unlike IntelliJ, which keeps only the given file
    // types.
    return scope;
  }

  public static @NotNull GlobalSearchScope moduleWithDependenciesAndLibrariesScope(@NotNull Module module, boolean includeTests) {
    return all();
  }

  /** Only the given file (none when null). */
  public static @NotNull GlobalSearchScope fileScope(@NotNull Project project, @org.jetbrains.annotations.Nullable com.intellij.openapi.vfs.VirtualFile virtualFile) {
    return virtualFile == null ? EMPTY_SCOPE : filesScope(project, java.util.List.of(virtualFile));
  }

  public boolean accept(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
    return contains(file);
  }

  /** The project the scope belongs to; none here. */
  public @org.jetbrains.annotations.Nullable Project getProject() {
    return null;
  }

  public static @NotNull GlobalSearchScope notScope(@NotNull GlobalSearchScope scope) {
    return new GlobalSearchScope() {
      @Override
      public boolean contains(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
        return !scope.contains(file);
      }
    };
  }
}
