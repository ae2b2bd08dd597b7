// Stand-in for the host: an application-server integration.
package com.intellij.javaee.appServerIntegrations;

public abstract class AppServerIntegration {
}
