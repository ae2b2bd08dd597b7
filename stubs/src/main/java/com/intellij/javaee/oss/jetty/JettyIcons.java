// Stand-in for the host: icons of the Jetty integration (blank here).
package com.intellij.javaee.oss.jetty;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class JettyIcons {
  private static final JettyIcons ourInstance = new JettyIcons();

  public static JettyIcons getInstance() {
    return ourInstance;
  }

  public Icon getIcon(String path) {
    return IconLoader.getIcon(path, JettyIcons.class);
  }
}
