// Stand-in for the host: a scripting library whose files come from a synthetic library.
package com.intellij.webcore.libraries;

import com.intellij.openapi.roots.SyntheticLibrary;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

public abstract class ScriptingLibraryModelBackedBySyntheticLibrary extends ScriptingLibraryModel {
  protected ScriptingLibraryModelBackedBySyntheticLibrary(@NotNull String name) {
    super(name, Set.of());
  }

  /** A library of that name and level whose files come from the synthetic library (the source URLs and framework flag are not kept here). */
  protected ScriptingLibraryModelBackedBySyntheticLibrary(@NotNull String name, String @NotNull [] sourceUrls,
                                                          @NotNull LibraryLevel level, boolean isFrameworkLibrary) {
    super(name, Set.of());
  }

  public abstract @Nullable SyntheticLibrary getSyntheticLibrary();

  /** The roots resolving looks in: the source roots of the synthetic library, if any. */
  public @NotNull java.util.Collection<com.intellij.openapi.vfs.VirtualFile> getResolveRoots() {
    SyntheticLibrary library = getSyntheticLibrary();
    return library != null ? library.getSourceRoots() : Set.of();
  }
}
