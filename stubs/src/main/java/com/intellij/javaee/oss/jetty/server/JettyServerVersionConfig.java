// Stand-in for the host: reads the version of a Jetty installation.
package com.intellij.javaee.oss.jetty.server;

import com.intellij.javaee.oss.server.JavaeePersistentData;

public class JettyServerVersionConfig {
  public static String get(JavaeePersistentData persistentData) throws Exception {
    return "";
  }
}
