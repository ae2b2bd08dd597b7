// Stand-in for the host: adds the predefined files of a kind of scripting library to the index.
package com.intellij.webcore.libraries;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.LibraryKind;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.indexing.IndexableSetContributor;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

public abstract class ScriptingIndexableSetContributor extends IndexableSetContributor {
  protected abstract Set<VirtualFile> getPredefinedLibraryFiles(@NotNull Project project);

  public abstract @NotNull Set<VirtualFile> getPredefinedFilesToIndex();

  public abstract LibraryKind getLibraryKind();

  @Override
  public @NotNull Set<VirtualFile> getAdditionalRootsToIndex() {
    return getPredefinedFilesToIndex();
  }

  @Override
  public @NotNull Set<VirtualFile> getAdditionalProjectRootsToIndex(@NotNull Project project) {
    Set<VirtualFile> files = getPredefinedLibraryFiles(project);
    return files != null ? files : Set.of();
  }
}
