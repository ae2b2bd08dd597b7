// Stand-in for the host: Jetty server helpers.
package com.intellij.javaee.oss.jetty.server;

import com.intellij.javaee.oss.server.JavaeeServerHelper;

public class JettyServerHelper extends JavaeeServerHelper {
}
