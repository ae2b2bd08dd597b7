// Stand-in for the host: the settings of a local Jetty server.
package com.intellij.javaee.oss.jetty.server;

import java.io.File;

public class JettyLocalModel extends JettyServerModel {
  public static boolean transferFile(File file, File folder) {
    return false;
  }

  public static boolean deleteFile(File file, File folder) {
    return false;
  }

  public File getSessionTemporalContextsFolder() {
    return null;
  }
}
