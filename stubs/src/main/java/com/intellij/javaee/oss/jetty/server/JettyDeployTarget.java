// Stand-in for the host: a folder of a Jetty server that files are deployed to.
package com.intellij.javaee.oss.jetty.server;

public class JettyDeployTarget {
  public static final JettyDeployTarget TARGET_CONTEXT = new JettyDeployTarget();
}
