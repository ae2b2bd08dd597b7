// Stand-in for the host: the application's extension area.
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NotNull;

public final class ExtensionsArea {
  static final ExtensionsArea ROOT = new ExtensionsArea();

  private ExtensionsArea() {
  }

  /** Whether the point is declared: every point named by the descriptor counts as declared here. */
  public boolean hasExtensionPoint(@NotNull String name) {
    return true;
  }

  public @NotNull <T> ExtensionPoint<T> getExtensionPoint(@NotNull ExtensionPointName<T> name) {
    return new ExtensionPoint<>(name.getName());
  }
}
