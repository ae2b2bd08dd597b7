// Stand-in for the host: the settings of a remote Jetty server.
package com.intellij.javaee.oss.jetty.server;

public class JettyRemoteModel extends JettyServerModel {
  public String prepareDeployment(String sourcePath) {
    return sourcePath;
  }
}
