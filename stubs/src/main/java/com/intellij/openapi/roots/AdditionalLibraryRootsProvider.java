// Stand-in for the host: adds synthetic libraries to a project (extension point additionalLibraryRootsProvider).
package com.intellij.openapi.roots;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;

public abstract class AdditionalLibraryRootsProvider {
  public static final ExtensionPointName<AdditionalLibraryRootsProvider> EP_NAME = ExtensionPointName.create("com.intellij.additionalLibraryRootsProvider");

  public @NotNull Collection<SyntheticLibrary> getAdditionalProjectLibraries(@NotNull Project project) {
    return List.of();
  }

  /** Directories whose changes make the host ask for the libraries again: none by default. */
  public @NotNull Collection<com.intellij.openapi.vfs.VirtualFile> getRootsToWatch(@NotNull Project project) {
    return List.of();
  }
}
