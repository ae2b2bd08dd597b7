// Stand-in for the host: what a transfer deploys to (a server).
package com.jetbrains.plugins.webDeployment.config;

public class Deployable {
  private final WebServerConfig myServer;

  private Deployable(WebServerConfig server) {
    myServer = server;
  }

  /** A deployable of a subclass that stands for something other than a configured server. */
  protected Deployable() {
    this(null);
  }

  public static Deployable create(WebServerConfig server) {
    return new Deployable(server);
  }

  public String getId() {
    return myServer.getId();
  }

  public String getName() {
    return myServer.getName();
  }

  public javax.swing.Icon getIcon() {
    return null;
  }

  public boolean isProjectLevel() {
    return false;
  }

  /** The first problem of the server's connection settings, or null. */
  public String validateFastInternal() {
    return myServer.getFileTransferConfig().validateFast();
  }
}
