// Stand-in for the host: the application-level part of the build-process model (no application libraries unless an
// implementer lists them).
package org.jetbrains.jps.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.library.JpsLibraryCollection;

public interface JpsGlobal extends JpsElement {
  default @NotNull JpsLibraryCollection getLibraryCollection() {
    return java.util.List::of;
  }
}
