// Stand-in for the host: the Jetty settings of a run configuration (no server here: no file is transferred).
package com.intellij.javaee.oss.jetty.server;

import com.intellij.javaee.oss.jetty.version.JettyVersionHandler;
import com.intellij.javaee.run.configuration.ServerModel;

import java.io.File;

public abstract class JettyServerModel implements ServerModel {
  public JettyVersionHandler getVersionHandler() {
    return null;
  }

  public boolean transferFile(File file, JettyDeployTarget target) {
    return false;
  }

  public boolean deleteFile(File file, JettyDeployTarget target) {
    return false;
  }
}
