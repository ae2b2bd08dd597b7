// Stand-in for the host: the application's extension area.
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NotNull;

public final class ExtensionsArea {
  static final ExtensionsArea ROOT = new ExtensionsArea();

  private ExtensionsArea() {
  }

  public @NotNull <T> ExtensionPoint<T> getExtensionPoint(@NotNull ExtensionPointName<T> name) {
    return new ExtensionPoint<>(name.getName());
  }
}
