// Stand-in for the host: the old static access to extension points.
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NotNull;

public final class Extensions {
  public static <T> T @NotNull [] getExtensions(@NotNull ExtensionPointName<T> extensionPointName) {
    return extensionPointName.getExtensions();
  }

  /** The extensions of the point in an area (a project, say); here the same for every area. */
  public static <T> T @NotNull [] getExtensions(@NotNull ExtensionPointName<T> extensionPointName, @org.jetbrains.annotations.Nullable Object area) {
    return extensionPointName.getExtensions();
  }

  public static @NotNull ExtensionsArea getRootArea() {
    return ExtensionsArea.ROOT;
  }
}
