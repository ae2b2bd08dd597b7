// Stand-in for the host: starts Jetty through a Java command line.
package com.intellij.javaee.oss.jetty.server;

import com.intellij.javaee.run.configuration.JavaCommandLineStartupPolicy;

public class JettyStartupPolicy implements JavaCommandLineStartupPolicy {
}
