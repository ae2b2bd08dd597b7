// Stand-in for the host: the state of a running transfer (its project, server, settings and counters).
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

public interface ExecutionContext {
  Project getProject();

  WebServerConfig getServer();

  PublishConfig getConfig();

  default void incCounter(String key) {
  }
}
