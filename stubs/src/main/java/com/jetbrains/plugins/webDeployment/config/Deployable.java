// Stand-in for the host: what a transfer deploys to (a server).
package com.jetbrains.plugins.webDeployment.config;

public class Deployable {
  private final WebServerConfig myServer;

  private Deployable(WebServerConfig server) {
    myServer = server;
  }

  public static Deployable create(WebServerConfig server) {
    return new Deployable(server);
  }
}
