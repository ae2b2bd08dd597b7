// Stand-in for the host: the application-server integrations, as the descriptor registers them (javaee.appServerIntegration).
package com.intellij.javaee.openapi.ex;

import com.intellij.javaee.oss.server.JavaeeIntegration;
import com.intellij.openapi.extensions.ExtensionPointName;

public class AppServerIntegrationsManager {
  private static final ExtensionPointName<JavaeeIntegration> EP_NAME = ExtensionPointName.create("com.intellij.javaee.appServerIntegration");
  private static final AppServerIntegrationsManager ourInstance = new AppServerIntegrationsManager();

  public static AppServerIntegrationsManager getInstance() {
    return ourInstance;
  }

  public <T extends JavaeeIntegration> T getIntegration(Class<T> integrationClass) {
    return EP_NAME.findExtension(integrationClass);
  }
}
