package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/** Rules of references to module files by path. */
public final class JSFileModuleReference {
  private JSFileModuleReference() {
  }

  /**
   * The copy of a file a module reference should resolve to when the file is reached through a link: where the
   * canonical path differs, project content wins over libraries and, within each, the canonical file over the given
   * one; outside both the canonical file is used.
   */
  @NotNull
  public static VirtualFile getCanonicalPreferredFile(@NotNull Project project, @NotNull VirtualFile file) {
    VirtualFile canonicalFile = file.getCanonicalFile();
    if (canonicalFile == null || file.equals(canonicalFile)) return file;
    ProjectFileIndex projectFileIndex = ProjectFileIndex.getInstance(project);
    if (projectFileIndex.isInContent(canonicalFile)) return canonicalFile;
    if (projectFileIndex.isInContent(file)) return file;
    if (projectFileIndex.isInLibrary(canonicalFile)) return canonicalFile;
    if (projectFileIndex.isInLibrary(file)) return file;
    return canonicalFile;
  }
}
