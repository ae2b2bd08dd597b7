// Stand-in for the host: the GlassFish settings of a run configuration.
package com.intellij.javaee.oss.glassfish.server;

import com.intellij.javaee.run.configuration.ServerModel;

public class GlassfishServerModel implements ServerModel {
  public boolean PRESERVE;
  public boolean COMPATIBILITY;

  public String getVirtualServer() {
    return null;
  }
}
