// Stand-in for the host: the GlassFish integration.
package com.intellij.javaee.oss.glassfish.server;

import com.intellij.javaee.oss.server.JavaeeIntegration;

public class GlassfishIntegration extends JavaeeIntegration {
  private static final GlassfishIntegration ourInstance = new GlassfishIntegration();

  public static GlassfishIntegration getInstance() {
    return ourInstance;
  }
}
