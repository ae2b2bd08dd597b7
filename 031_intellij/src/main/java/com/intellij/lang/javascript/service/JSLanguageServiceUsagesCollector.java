package com.intellij.lang.javascript.service;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/** Usage statistics of the language services: which service classes a project used and started. */
public final class JSLanguageServiceUsagesCollector {
  private JSLanguageServiceUsagesCollector() {
  }

  public static void triggerServiceUsed(@NotNull Project project, @NotNull Class<?> serviceClass) {
    JSLanguageServiceQueue.LOGGER.debug("Language service used: " + serviceClass.getName());
  }

  public static void triggerServiceFirstStart(@NotNull Project project, @NotNull Class<?> serviceClass) {
    JSLanguageServiceQueue.LOGGER.debug("Language service started: " + serviceClass.getName());
  }
}
