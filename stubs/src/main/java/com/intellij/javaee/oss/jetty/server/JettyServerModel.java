// Stand-in for the host: the Jetty settings of a run configuration (no server here: no file is transferred).
package com.intellij.javaee.oss.jetty.server;

import com.intellij.javaee.oss.jetty.version.JettyVersionHandler;
import com.intellij.javaee.run.configuration.ServerModel;

import java.io.File;

public abstract class JettyServerModel implements ServerModel {
  /** The configuration ids and web-application package of Jetty 7 and later. */
  private static final JettyVersionHandler JETTY_7 = new JettyVersionHandler() {
    @Override
    public String getConfigDocTypePublicId() {
      return "-//Jetty//Configure//EN";
    }

    @Override
    public String getConfigDocTypeSystemId() {
      return "http://www.eclipse.org/jetty/configure.dtd";
    }

    @Override
    public String getWebAppClassName() {
      return "org.eclipse.jetty.webapp";
    }
  };

  /** What the server's Jetty generation writes into context files (no server is configured here: that of Jetty 7 and later). */
  public JettyVersionHandler getVersionHandler() {
    return JETTY_7;
  }

  public boolean transferFile(File file, JettyDeployTarget target) {
    return false;
  }

  public boolean deleteFile(File file, JettyDeployTarget target) {
    return false;
  }
}
