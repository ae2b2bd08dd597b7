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

  /** The value, to be dropped when extensions come or go; the points here never change after the start. */
  public static @NotNull <V extends com.intellij.openapi.util.ClearableLazyValue<?>> V dropLazyValueOnChange(
    @NotNull V lazyValue, @NotNull ExtensionPointName<?> extensionPointName, @org.jetbrains.annotations.Nullable Disposable parentDisposable) {
    return lazyValue;
  }
}
