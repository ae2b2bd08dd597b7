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
}
