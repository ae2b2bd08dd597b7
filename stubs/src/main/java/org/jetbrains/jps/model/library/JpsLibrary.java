// Stand-in for the host: a library in the build-process model.
package org.jetbrains.jps.model.library;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface JpsLibrary {
  @NotNull String getName();

  @NotNull JpsLibraryType<?> getType();

  @NotNull List<JpsLibraryRoot> getRoots(@NotNull JpsOrderRootType rootType);
}
