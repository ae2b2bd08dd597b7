// Stand-in for the host: a root (jar or folder URL) of a library.
package org.jetbrains.jps.model.library;

import org.jetbrains.annotations.NotNull;

public interface JpsLibraryRoot {
  @NotNull String getUrl();
}
