package com.intellij.plugins.watcher.config;

import com.intellij.openapi.extensions.ExtensionPointName;

import org.jetbrains.annotations.Nullable;

/**
 * Extension point for finding the files that depend on a changed file, by the changed file's
 * extension.
 */
public abstract class FileDependencyFinder {
  public static final ExtensionPointName<FileDependencyFinder> EP_NAME = ExtensionPointName.create("com.intellij.plugins.watcher.dependencyFinder");

  public abstract boolean accept(@Nullable String fileExtension);

  /** Whether the outputs of the files depending on a changed file are refreshed after its task ran; none by default. */
  public boolean updateGeneratedFilesOfDependencies() {
    return false;
  }

  /** Hands the consumer the files in the scope that depend on the file (all levels when recursive); none by default. */
  public void findDependenciesAsync(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project,
                                    @org.jetbrains.annotations.NotNull com.intellij.openapi.vfs.VirtualFile file,
                                    @org.jetbrains.annotations.NotNull com.intellij.psi.search.GlobalSearchScope scope, boolean recursive,
                                    @org.jetbrains.annotations.NotNull com.intellij.util.Consumer<java.util.Set<com.intellij.openapi.vfs.VirtualFile>> consumer) {
    consumer.consume(java.util.Collections.emptySet());
  }
}
