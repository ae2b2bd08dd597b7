// Stand-in for the host: the libraries of a model element.
package org.jetbrains.jps.model.library;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface JpsLibraryCollection {
  @NotNull List<JpsLibrary> getLibraries();
}
