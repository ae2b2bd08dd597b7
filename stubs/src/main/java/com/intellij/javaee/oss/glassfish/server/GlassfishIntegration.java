// Stand-in for the host: the GlassFish integration.
package com.intellij.javaee.oss.glassfish.server;

import com.intellij.javaee.oss.server.JavaeeIntegration;
import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class GlassfishIntegration extends JavaeeIntegration {
  private static final GlassfishIntegration ourInstance = new GlassfishIntegration();

  public static GlassfishIntegration getInstance() {
    return ourInstance;
  }

  @Override
  public String getName() {
    return "GlassFish";
  }

  @Override
  public Icon getIcon() {
    return IconLoader.getIcon("/glassfish.svg");
  }
}
