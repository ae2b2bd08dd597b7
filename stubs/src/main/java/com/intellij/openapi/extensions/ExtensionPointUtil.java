// Stand-in for the host: helpers of extension points.
package com.intellij.openapi.extensions;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

public final class ExtensionPointUtil {
  private ExtensionPointUtil() {
  }

  /** Disposed when the extension leaves the point; extensions never leave here. */
  public static @NotNull <T> Disposable createExtensionDisposable(@NotNull T extension, @NotNull ExtensionPointName<T> extensionPointName) {
    return () -> { };
  }
}
