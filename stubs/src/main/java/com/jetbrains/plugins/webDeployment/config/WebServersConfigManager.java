// Stand-in for the host: the deployment servers of a project and of the application.
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

public class WebServersConfigManager {
  private List<WebServerConfig> myServers = new ArrayList<>();

  public static WebServersConfigManager getInstance(Project project) {
    return project.getService(WebServersConfigManager.class);
  }

  public List<WebServerConfig> getServers(boolean withCredentials) {
    return myServers;
  }

  public void setServers(List<WebServerConfig> servers) {
    myServers = new ArrayList<>(servers);
  }

  public boolean hasServers(boolean includeApplicationLevel) {
    return !myServers.isEmpty();
  }
}
