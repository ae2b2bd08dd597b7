// Stand-in for the host: a URL of a script or page (a local file's URL has the scheme "file" and no authority); for the debugger's callers.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Url {
  @NotNull String getPath();

  boolean isInLocalFileSystem();

  @Nullable String getScheme();

  @Nullable String getAuthority();

  @NotNull String toExternalForm();
}
