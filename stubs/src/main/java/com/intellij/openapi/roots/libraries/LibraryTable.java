// Stand-in for the host: a table of libraries at one level (application, project, module).
package com.intellij.openapi.roots.libraries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LibraryTable {
  @NotNull String getTableLevel();

  /** The libraries of the table: none here. */
  default Library @NotNull [] getLibraries() {
    return new Library[0];
  }

  default @Nullable Library getLibraryByName(@NotNull String name) {
    return null;
  }
}
