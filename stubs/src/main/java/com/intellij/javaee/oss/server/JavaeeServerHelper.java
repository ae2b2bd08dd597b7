// Stand-in for the host: server-specific helpers of an integration.
package com.intellij.javaee.oss.server;

public class JavaeeServerHelper {
}
