// Stand-in for the host: an extension point that takes extensions at run time.
package com.intellij.openapi.extensions;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import org.jetbrains.annotations.NotNull;

public final class ExtensionPoint<T> {
  private final String myName;

  ExtensionPoint(@NotNull String name) {
    myName = name;
  }

  public void registerExtension(@NotNull T extension) {
    PluginDescriptorRegistry.getInstance().registerExtensionInstance(myName, extension);
  }

  /** A listener of extensions added or removed at run time; the descriptor's extensions are fixed here, so it hears of none. */
  public void addExtensionPointListener(@NotNull ExtensionPointListener<T> listener, boolean invokeForLoadedExtensions,
                                        @org.jetbrains.annotations.Nullable com.intellij.openapi.Disposable parentDisposable) {
  }
}
