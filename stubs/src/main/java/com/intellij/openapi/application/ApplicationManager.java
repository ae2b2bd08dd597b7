// Stand-in for the host: hands out the one application.
package com.intellij.openapi.application;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import org.jetbrains.annotations.NotNull;

/**
 * One fixed application; the platform's is set at startup.
 */
public final class ApplicationManager {
  private static final Application ourApplication = new Application() {
    @Override
    public <T> T getService(@NotNull Class<T> serviceClass) {
      return PluginDescriptorRegistry.getInstance().getService(this, serviceClass, "application");
    }
  };

  public static @NotNull Application getApplication() {
    return ourApplication;
  }
}
