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

  public abstract @Nullable SyntheticLibrary getSyntheticLibrary();
}
