// Stand-in for the host: the old static access to application services.
package com.intellij.openapi.components;

import com.intellij.openapi.application.ApplicationManager;
import org.jetbrains.annotations.NotNull;

public final class ServiceManager {
  public static <T> T getService(@NotNull Class<T> serviceClass) {
    return ApplicationManager.getApplication().getService(serviceClass);
  }

  public static <T> T getService(@NotNull com.intellij.openapi.project.Project project, @NotNull Class<T> serviceClass) {
    return project.getService(serviceClass);
  }
}
